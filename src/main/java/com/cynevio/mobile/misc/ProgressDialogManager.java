/*
 * Keeps a reference to at most one progress dialog. createDialog replaces the reference without
 * dismissing any earlier dialog. dismiss hides the dialog but keeps the reference, so getDialog
 * and getDialogType still report it, whereas close dismisses it and clears the reference.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.support.annotation.Nullable;

public class ProgressDialogManager {
    private ProgressDialog dialog;

    @Nullable
    public ProgressDialog getDialog() {
        return dialog;
    }

    public ProgressDialog createDialog(final Context context, final ProgressDialog.Type type){

        dialog = ProgressDialog.initDialog(context, type);

        return dialog;
    }

    public void dismiss(){
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void close(){
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public ProgressDialog.Type getDialogType() {
        // null means no dialog is held, either never created or already closed.
        return dialog != null ? dialog.getType() : null;
    }
}
