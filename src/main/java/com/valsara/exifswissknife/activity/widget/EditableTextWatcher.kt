/*
 * Subclasses override just the TextWatcher callback they react to and inherit empty bodies for the
 * others, so no listener repeats the three stubs.
 */
package com.valsara.exifswissknife.activity.widget

import android.text.Editable
import android.text.TextWatcher

/** A [TextWatcher] whose callbacks do nothing until overridden. */
abstract class EditableTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {}
}
