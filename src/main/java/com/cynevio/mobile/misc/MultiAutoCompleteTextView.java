/*
 * Validates comma-separated entries one by one instead of the whole text. Valid entries are kept,
 * and invalid ones are replaced by the validator's fixText result. The entries are rejoined with
 * ", ", leaving a trailing separator.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.widget.AutoCompleteTextView;

public class MultiAutoCompleteTextView extends android.widget.MultiAutoCompleteTextView {
    public MultiAutoCompleteTextView(Context context) {
        super(context);
    }

    @Override
    public void performValidation() {
        AutoCompleteTextView.Validator v = getValidator();
        // With no validator or empty text, nothing is changed.
        if (v == null || getText().length() == 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        String[] items = Utility.commaSplit(getText().toString());
        for (int i = 0; i < items.length; i++) {
            if (v.isValid(items[i])) {
                text.append(items[i]).append(", ");
            } else {
                CharSequence temp = v.fixText(items[i]);
                // An entry that fixes to empty text is dropped entirely.
                if (temp.length() > 0) {
                    text.append(temp).append(", ");
                }
            }
        }

        setText(text);
    }
}
