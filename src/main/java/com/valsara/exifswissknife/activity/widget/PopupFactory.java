/*
 * Builds the drop-down list of values for a MultiValueTextInputLayout: a modal ListPopupWindow
 * anchored under the layout's input field and filled from the layout's ValuesAdapter. The click
 * listener gets both the popup and this factory, and reaches the layout through factory.layout.
 */
package com.valsara.exifswissknife.activity.widget;

import androidx.appcompat.widget.ListPopupWindow;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PopupFactory extends Lambda<ListPopupWindow> implements Function0<ListPopupWindow> {
    final MultiValueTextInputLayout layout;

    PopupFactory(MultiValueTextInputLayout multi) {
        super(0);
        layout = multi;
    }

    @Override
    public final ListPopupWindow invoke() {
        ListPopupWindow popup = new ListPopupWindow(layout.getContext());
        popup.setModal(true);
        popup.setAnchorView(MultiValueTextInputLayout.getInputEditText(layout));
        // The popup does not need the soft keyboard, so it may be placed over the keyboard area
        // instead of being kept clear of it.
        popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setAdapter(MultiValueTextInputLayout.getValueAdapter(layout));
        popup.setOnItemClickListener(new PopupItemClickListener(popup, this));
        return popup;
    }
}
