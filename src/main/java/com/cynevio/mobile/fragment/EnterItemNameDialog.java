/*
 * Reuses the text-field dialog's behaviour unchanged, adding nothing of its own.
 */
package com.cynevio.mobile.fragment;

public class EnterItemNameDialog extends EditTextDialogFragment {

}
