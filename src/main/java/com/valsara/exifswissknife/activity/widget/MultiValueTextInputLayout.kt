/*
 * A text input that can stand for several values at once. With no value or a single value the text
 * shows it; with more, the text is cleared and a start icon flags multiple values. Once the user
 * types, the start icon switches to an undo drawable and tint until refreshInputText resets it.
 * The inner EditText is found on the first layout, where its text watcher and focus listener are
 * attached. setValues therefore needs that layout first, because refreshInputText touches the
 * lateinit field. The companion accessors give the popup and its listeners access to private
 * state.
 */
package com.valsara.exifswissknife.activity.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import androidx.core.view.iterator
import com.google.android.material.textfield.TextInputLayout
import com.valsara.exifswissknife.R

class MultiValueTextInputLayout(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs) {

    private lateinit var inputEditText: EditText

    private val undoTint: Int = ContextCompat.getColor(context, R.color.undoColor)

    private val noValueText: String = this.resources.getString(R.string.noValue)

    /**
     * Kept distinct and sorted by setValues.
     */
    private val values = ArrayList<String>()

    /**
     * True from the first text change until refreshInputText runs.
     */
    private var updating = false

    init {
        setStartIconDrawable(R.drawable.ic_multiple)
        setStartIconVisible(false)
        setStartIconOnClickListener(TextInputClickListener(this))
    }

    private val valueAdapter = ValuesAdapter(this, context, R.layout.fragment_keywords_multiple_item)

    /**
     * The popup is built by PopupFactory on first access, which resetPopup triggers.
     */
    private val modalListPopup: ListPopupWindow by lazy(PopupFactory(this))

    var onTextChangeListener: ((String) -> Unit)? = null

    private fun refreshInputText() {
        // The listener is detached so setText here is not reported as user input. The watcher
        // still calls setUpdate(true), which setUpdate(false) below undoes.
        val listener = onTextChangeListener
        onTextChangeListener = null
        // For example, ["a"] shows "a" with no icon, while ["a", "b"] shows empty text with the
        // multiple-values icon.
        when (values.size) {
            0 -> {
                setStartIconVisible(false)
                inputEditText.setText("")
            }

            1 -> {
                setStartIconVisible(false)
                inputEditText.setText(values[0])
            }

            else -> {
                setStartIconVisible(true)
                inputEditText.setText("")
            }
        }
        setUpdate(false)
        onTextChangeListener = listener
    }

    private fun resetPopup() {
        this.valueAdapter.reloadValues()
        this.modalListPopup.show()
    }

    private fun findEditText(group: ViewGroup): Boolean {
        // This is a depth-first search, and the first EditText found wins.
        for (child in group) {
            if (child is EditText) {
                inputEditText = child
                return true
            }
            if (child is ViewGroup) {
                if (findEditText(child)) {
                    return true
                }
            }
        }
        return false
    }

    // While the text is being edited the start icon offers undo, otherwise it marks multiple values
    private fun setUpdate(value: Boolean) {
        if (value == this.updating) {
            return
        }
        this.updating = value
        when (this.updating) {
            true -> {
                setStartIconTintList(ColorStateList.valueOf(this.undoTint))
                setStartIconDrawable(R.drawable.ic_undo)
            }

            else -> {
                setStartIconTintList(null)
                setStartIconDrawable(R.drawable.ic_multiple)
            }
        }
        // For example, with values ["a", "b"] and no editing, the icon stays visible as the
        // multiple-values marker.
        setStartIconVisible(updating || values.size > 1)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The listeners are set on the first layout only, so that relayouts add no more of them.
        if (::inputEditText.isInitialized) return
        // A layout without any EditText descendant fails here on its first layout.
        if (!findEditText(this)) {
            throw IllegalArgumentException("No edit text view")
        }
        inputEditText.addTextChangedListener(object : EditableTextWatcher() {
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                val text = sequence?.toString() ?: ""
                // The text is reported trimmed, and any change, even an empty one, switches the
                // icon to undo mode.
                onTextChangeListener?.invoke(text.trim())
                setUpdate(true)
            }
        })
        inputEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // While editing, the undo tint takes priority over the focus tint.
                if (updating) {
                    return
                }
                setStartIconTintList(when (hasFocus) {
                    true -> ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primaryColor))
                    else -> null
                })
            }
        }
    }

    companion object {
        // Access for the popup and its listeners.
        @JvmStatic fun getInputEditText(layout: MultiValueTextInputLayout) = layout.inputEditText
        @JvmStatic fun getValueAdapter(layout: MultiValueTextInputLayout) = layout.valueAdapter
        @JvmStatic fun getValues(layout: MultiValueTextInputLayout): List<String> = layout.values
        @JvmStatic fun getNoValueText(layout: MultiValueTextInputLayout) = layout.noValueText
        @JvmStatic fun isUpdating(layout: MultiValueTextInputLayout) = layout.updating
        @JvmStatic fun refreshInputTextHelper(layout: MultiValueTextInputLayout) = layout.refreshInputText()
        @JvmStatic fun resetPopupHelper(layout: MultiValueTextInputLayout) = layout.resetPopup()
    }

    /**
     * Duplicates are skipped and an empty string counts as a value. For example, ["b", "a", "b",
     * ""] becomes ["", "a", "b"], so three values show empty text and the icon.
     */
    fun setValues(values: List<String>) {
        this.values.clear()
        values.forEach {
            if (this.values.contains(it)) {
                return@forEach
            }
            if (it == "") {
                this.values.add(0, "")
            } else {
                this.values.add(it)
            }
        }
        // Sorting puts "" first regardless of where it was inserted.
        this.values.sort()
        refreshInputText()
    }
}
