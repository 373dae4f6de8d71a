/*
 * Reacts to a click on the multi-value input. While the layout reports it is updating, it
 * refreshes the input text and calls the text-change listener; otherwise the popup path below
 * runs.
 */
package com.valsara.exifswissknife.activity.widget;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class TextInputClickListener implements View.OnClickListener {
    final MultiValueTextInputLayout layout;

    TextInputClickListener(MultiValueTextInputLayout multi) {
        layout = multi;
    }

    @Override
    public final void onClick(View view) {
        if (MultiValueTextInputLayout.isUpdating(layout)) {
            MultiValueTextInputLayout.refreshInputTextHelper(layout);
            Function1<String, Unit> listener = layout.getOnTextChangeListener();
            // The listener is optional, and it receives null, not the field's text.
            if (listener != null) listener.invoke(null);
        } else {
            // Otherwise the input takes focus and the popup of values is reloaded and shown.
            MultiValueTextInputLayout.getInputEditText(layout).requestFocus();
            MultiValueTextInputLayout.resetPopupHelper(layout);
        }
    }
}
