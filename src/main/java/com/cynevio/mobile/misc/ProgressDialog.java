/*
 * A platform progress dialog with a custom layout whose message is picked from string resources by
 * Type. initDialog is the entry point: it builds the dialog and makes it indeterminate. The
 * message is resolved once, in the constructor, and shown in the layout's text view the first time
 * show() runs.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.widget.TextView;

import com.cynevio.mobile.R;

public class ProgressDialog extends android.app.ProgressDialog {
    private final CharSequence mMessage;
    private final Type mType;
    /**
     * Ensures the custom layout is installed only once, however often the dialog is shown.
     */
    private boolean mIsContentViewSet;

    public ProgressDialog(final Context context, final Type type) {
        super(context);
        mMessage = messageForType(context, type);
        this.mType = type;
    }

    @Override
    public void show() {
        // The platform dialog creates itself during its first show. The custom content view is set
        // afterwards and then reused on later shows.
        super.show();
        if(!mIsContentViewSet){
           mIsContentViewSet = true;
           setContentView(R.layout.dialog_progress);
           TextView textView = (TextView) findViewById(R.id.progress_text);
           textView.setText(mMessage);
        }
    }
    public static enum Type{
        PULL_FROM_SERVER,
        ADD_INSPECTION,
        LOGGING_OUT;

        @Override
        public String toString() {
            return name();
        }
    }
    public CharSequence getMessage(){
        return mMessage;
    }

    private static String messageForType(final Context context,
                                              final Type type){
        String message;
        switch (type) {
            case PULL_FROM_SERVER:
                message = context.getString(R.string.message_communicating_with_server);
                break;
            case ADD_INSPECTION:
                message = context.getString(R.string.message_posting_inspection);
                break;
            case LOGGING_OUT:
                message = context.getString(R.string.message_logging_out);
                break;
            // Any unlisted type falls back to the server message.
            default:
                message = context.getString(R.string.message_communicating_with_server);
        }
        return message;
    }

    public Type getType() {
        return mType;
    }

    public static ProgressDialog initDialog(final Context context, final Type type ){
        ProgressDialog dialog =  new ProgressDialog(context, type);
        // Indeterminate because no progress value is ever set.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
