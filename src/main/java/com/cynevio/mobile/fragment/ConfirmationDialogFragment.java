/*
 * Shows an OK/Cancel alert whose title and message are set through setters before showing. An OK
 * press is reported to the hosting activity together with the dialog's tag and arguments, so a
 * single listener can tell several confirmations apart. Setter values live in fields and go into
 * the saved state, so a recreated dialog shows the same text, and Cancel simply dismisses.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cynevio.mobile.R;

public class ConfirmationDialogFragment extends BaseAnalyticDialogFragment {
    private static final String STATE_TITLE = "state_title";
    private static final String STATE_MESSAGE = "state_message";
    private static final String STATE_MESSAGE_ID = "state_message_id";

    /**
     * 0 means no title: onCreateDialog only applies ids greater than zero.
     */
    private int mTitleId;
    private ConfirmationDialogListener mListener;
    private CharSequence mMessage;
    /**
     * When set to a value greater than zero, this resource message is shown in place of mMessage.
     */
    private int mMessageId;

    public interface ConfirmationDialogListener {
        void onConfirmationDialogOKButtonClicked(String tag, Bundle arguments);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching throws a
            // ClassCastException.
            mListener = (ConfirmationDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConfirmationDialogListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TITLE, mTitleId);
        outState.putCharSequence(STATE_MESSAGE, mMessage);
        outState.putInt(STATE_MESSAGE_ID, mMessageId);
    }

    public void setTitle(int titleId) {
        mTitleId = titleId;
    }

    public void setMessage(int messageId) {
        mMessageId = messageId;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the setter values before building, because a recreated fragment never had its
        // setters called again.
        if (savedInstanceState != null) {
            mTitleId = savedInstanceState.getInt(STATE_TITLE);
            mMessage = savedInstanceState.getCharSequence(STATE_MESSAGE);
            mMessageId = savedInstanceState.getInt(STATE_MESSAGE_ID);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (mTitleId > 0) {
            builder.setTitle(mTitleId);
        }

        // If both were set, the resource id wins; with neither set, the dialog has no message.
        if (mMessageId > 0) {
            builder.setMessage(mMessageId);
        } else if (mMessage != null) {
            builder.setMessage(mMessage);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The tag and arguments let the listener identify which confirmation was accepted.
                mListener.onConfirmationDialogOKButtonClicked(getTag(), getArguments());
            }
        })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
