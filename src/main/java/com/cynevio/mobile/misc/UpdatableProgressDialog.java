/*
 * A progress dialog whose message can change while it is showing. The message is kept in a field,
 * and once show has installed the custom layout, setMessage writes it straight into that layout's
 * progress_text view.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.widget.TextView;

import com.cynevio.mobile.R;

/**
 * A ProgressDialog subclass that allows the message to be changed without recreating the view/dialog.
 */
public class UpdatableProgressDialog extends android.app.ProgressDialog{

    private CharSequence mMessage;
    private boolean mIsContentViewSet;

    public UpdatableProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void setMessage(CharSequence message) {
        this.mMessage = message;
        if(mIsContentViewSet){
            TextView textTV = ((TextView) this.findViewById(R.id.progress_text));
            textTV.setText(mMessage);
        }
    }

    @Override
    public void show() {
        super.show();
        // The custom layout is installed only on the first show, after super.show, and the message
        // stored before showing is copied into it.
        if(!mIsContentViewSet ){
            mIsContentViewSet = true;
            this.setContentView(R.layout.dialog_progress);
            TextView textTV = ((TextView) this.findViewById(R.id.progress_text));
            textTV.setText(mMessage);
        }
    }

    public CharSequence getMessage() {
        return this.mMessage;
    }
}
