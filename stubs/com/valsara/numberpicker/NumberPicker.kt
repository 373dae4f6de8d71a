// Stand-in for the com.valsara.numberpicker library's NumberPicker: the framework picker, with its
// range read from app:pickerMin / app:pickerMax (stubs/res/values/attrs.xml) and a change
// listener of the library's own shape.
//
// Like the framework picker, the listener hears only the user's changes, not setPickerValue().
// A test makes a user change with pickByUser(value), or through the framework picker's own path:
//     picker.accessibilityNodeProvider.performAction(View.NO_ID, ACTION_SCROLL_FORWARD, null)
//     shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); picker.computeScroll()
// (one step up, as a swipe makes it; the picker must have been laid out).
package com.valsara.numberpicker

import android.content.Context
import android.util.AttributeSet

class NumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    android.widget.NumberPicker(context, attrs) {

    interface OnValueChangedListener {
        fun onValueChanged(picker: NumberPicker, oldVal: Int, newVal: Int)
    }

    private var listener: OnValueChangedListener? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker)
        val min = a.getInt(R.styleable.NumberPicker_pickerMin, 0)
        val max = a.getInt(R.styleable.NumberPicker_pickerMax, min)
        a.recycle()
        minValue = min
        maxValue = maxOf(min, max)
    }

    fun setPickerValue(value: Int) {
        this.value = value
    }

    fun getPickerValue(): Int = value

    fun setOnValueChangedListener(listener: OnValueChangedListener) {
        this.listener = listener
        super.setOnValueChangedListener(
            OnValueChangeListener { _, oldVal, newVal -> listener.onValueChanged(this, oldVal, newVal) },
        )
    }

    /** For tests: the user picks value (kept in range like a swipe would), and the listener hears the change. */
    fun pickByUser(value: Int) {
        val old = this.value
        this.value = value
        if (this.value != old) listener?.onValueChanged(this, old, this.value)
    }
}
