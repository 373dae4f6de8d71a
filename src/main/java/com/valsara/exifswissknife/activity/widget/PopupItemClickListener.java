/*
 * Handles a tap on a row of the values popup by writing the matching value into the layout's input
 * field, then closes the popup. It uses the row position directly as an index into the layout's
 * values list, which relies on ValuesAdapter.reloadValues having added one row per value in list
 * order.
 */
package com.valsara.exifswissknife.activity.widget;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.ListPopupWindow;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

final class PopupItemClickListener implements AdapterView.OnItemClickListener {
    final ListPopupWindow popup;

    final PopupFactory factory;

    PopupItemClickListener(ListPopupWindow popup, PopupFactory factory) {
        this.popup = popup;
        this.factory = factory;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // A negative position skips the text update, but the popup is still dismissed below.
        if (pos >= 0) {
            List<String> textValues = MultiValueTextInputLayout.getValues(factory.layout);
            String value = textValues.get(pos);
            Intrinsics.checkNotNullExpressionValue(value, "textValues[position]");
            // A value equal to the placeholder text is written as a single space rather than as
            // the placeholder.
            MultiValueTextInputLayout.getInputEditText(factory.layout).setText(Intrinsics.areEqual(value, MultiValueTextInputLayout.getNoValueText(factory.layout)) ? " " : value);
        }
        popup.dismiss();
    }
}
