/*
 * Adapter behind the values popup, whose rows are rebuilt from the layout's values list on each
 * reloadValues call. Row order equals list order, and PopupItemClickListener uses a row position
 * as a list index.
 */
package com.valsara.exifswissknife.activity.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ValuesAdapter extends ArrayAdapter<String> {
    final MultiValueTextInputLayout layout;

    ValuesAdapter(MultiValueTextInputLayout multi, Context context, int layoutId) {
        // ArrayAdapter inflates the layoutId resource for each string; with this constructor, that
        // resource's root must be a TextView.
        super(context, layoutId);
        layout = multi;
    }

    public final void reloadValues() {
        // Clearing first stops old rows from staying ahead of the newly added ones on a repeated
        // reload.
        clear();
        List<String> texts = MultiValueTextInputLayout.getValues(layout);
        for (String value : texts) {
            String string;
            Intrinsics.checkNotNullExpressionValue(value, "value");
            // Empty values are listed under the placeholder text
            boolean empty = (value.length() == 0);
            if (empty) string = MultiValueTextInputLayout.getNoValueText(layout);
            else string = value;
            add(string);
        }
    }
}
