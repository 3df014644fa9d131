/*
 * Shows an alert with one text field, pre-filled with an initial value. When OK is pressed and the
 * trimmed text differs from that value, it reports the text, keyed by the title resource id, to a
 * listener. The listener is the target fragment if one is set, otherwise the hosting activity. OK
 * is disabled while the field is blank: a text watcher keeps it in sync and onResume sets the
 * first state. Subclasses can change the layout and the field lookup through getLayoutId and
 * initEditTextField.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cynevio.mobile.R;

public class EditTextDialogFragment extends BaseAnalyticDialogFragment {
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_TEXT = "key_text";

    private EditTextDialogListener mListener;
    private int mTitleId;
    private EditText mTextBodyET;
    private String mInitialText;
    private AlertDialog mAlertDialog;
    /**
     * Assigned in onCreate's counterpart onCancel; it stays null until the dialog has been
     * cancelled once.
     */
    private DialogInterface mCancelledDialog;

    public interface EditTextDialogListener {
        void onTextChanged(int titleId, String newText);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The target fragment takes priority; the activity is only used when no target is set,
            // and whichever is chosen must implement the listener.
            mListener = (EditTextDialogListener) getTargetFragment();
            if (mListener == null) {
                mListener = (EditTextDialogListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EditTextDialogListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // DialogFragment shows its dialog in onStart, so by onResume the positive button exists
        // and can get its first enabled state.
        setOkButtonEnable(mTextBodyET.getText());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TITLE, mTitleId);
        // Saving the initial text keeps the OK handler's comparison baseline the same after
        // recreation.
        outState.putString(KEY_TEXT, mInitialText);
    }

    public void setTitle(int titleId) {
        mTitleId = titleId;
    }

    public void setText(String text) {
        mInitialText = text;
    }

    /**
     * Gets the layout of the dialog.
     *
     * @return the layout ID for this dialog.
     */
    protected int getLayoutId() {
        return R.layout.dialog_edit_text;
    }

    /**
     * Gets the Edit Text field for this dialog.
     *
     * @param rootView the root view for this dialog.
     * @return {@link EditText} configured text box.
     */
    protected EditText initEditTextField(View rootView) {
        return (EditText) rootView.findViewById(R.id.text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mTitleId = savedInstanceState.getInt(KEY_TITLE);
            mInitialText = savedInstanceState.getString(KEY_TEXT);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only ids greater than zero are treated as set, so the default 0 gives no title.
        if (mTitleId > 0) {
            builder.setTitle(mTitleId);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(getLayoutId(), null);

        mTextBodyET = initEditTextField(view);
        if (!TextUtils.isEmpty(mInitialText)) {
            mTextBodyET.setText(mInitialText);
            // Places the cursor at the end of the pre-filled text.
            mTextBodyET.setSelection(mInitialText.length());
        }

        mTextBodyET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                setOkButtonEnable(s);
            }
        });
        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Example: with initial "Boiler", entering " Boiler " trims to an equal string and
                // no callback fires. When the initial text is null, any entered text counts as
                // changed.
                String text = mTextBodyET.getText().toString().trim();
                if (!text.equals(mInitialText)) {
                    mListener.onTextChanged(mTitleId, text);
                }
            }
        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // mCancelledDialog is set only after onCancel has run once; until then these calls do
                // nothing. Returning false leaves back-key handling to the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && mCancelledDialog != null) {
                    mCancelledDialog.cancel();
                }

                return false;
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCancelledDialog != null) {
                    mCancelledDialog.cancel();
                }
            }
        });

        mAlertDialog = builder.create();
        // Touches outside the dialog no longer cancel it, so only the buttons and the back key
        // close it.
        mAlertDialog.setCanceledOnTouchOutside(false);

        return mAlertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Remembers the cancelled dialog, which the back-key and Cancel handlers then cancel on
        // later calls.
        mCancelledDialog = dialogInterface;
    }

    /**
     * Gives subclasses access to the built dialog, for example to reach its buttons.
     */
    protected AlertDialog getAlertDialog() {
        return mAlertDialog;
    }

    private void setOkButtonEnable(Editable s) {
        boolean isValueEmpty = TextUtils.isEmpty(s.toString().trim());
        // mAlertDialog is null until onCreateDialog has built it, so earlier calls change nothing.
        if (mAlertDialog != null) {
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!isValueEmpty);
        }
    }

}
