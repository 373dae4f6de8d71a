// Stand-in for the SmartAlert library's dialog: it keeps what the app sets and shows it as a real
// androidx.appcompat AlertDialog, built anew at each show().
//
// A button handler returns whether the dialog closes (true closes, false keeps it open); a button
// without a handler closes it. The cancel button sits in the negative slot when there is no
// negative button, and its handler also runs when the user cancels the dialog (back, or a touch
// outside when allowed); cancel() and dismiss() called by the app close it without that handler.
// The dismiss listener runs once each time the dialog goes away, posted on the main looper like
// every Dialog listener.
package com.panaustikx.smartalert

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

class SmartAlertDialog @JvmOverloads constructor(
    private val context: Context,
    private val type: SmartAlertType = SmartAlertType.Normal,
    private val cancelable: Boolean = true,
    private val cancelOnTouchOutside: Boolean = true,
    private val showIcon: Boolean = false,
) {
    private class Button(val text: CharSequence, val handler: ((SmartAlertDialog) -> Boolean)?)

    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var description: CharSequence? = null
    private var customView: View? = null
    private var image = 0
    private var positive: Button? = null
    private var negative: Button? = null
    private var neutral: Button? = null
    private var cancelButton: Button? = null
    private var onDismiss: ((SmartAlertDialog) -> Unit)? = null
    private var shown: AlertDialog? = null

    fun setTitle(@StringRes id: Int) { title = context.getString(id) }

    fun setTitle(text: String) { title = text }

    fun setMessage(@StringRes id: Int) { message = context.getString(id) }

    fun setMessage(text: String) { message = text }

    /** A smaller secondary text shown below the message and the custom view. */
    fun setDescriptionText(@StringRes id: Int) { description = context.getString(id) }

    fun setCustomView(view: View) { customView = view }

    /** Shown as the dialog's icon, whatever the type. */
    fun setCustomImage(@DrawableRes id: Int) { image = id }

    @JvmOverloads
    fun setPositiveButton(@StringRes id: Int, handler: ((SmartAlertDialog) -> Boolean)? = null) {
        positive = Button(context.getString(id), handler)
    }

    @JvmOverloads
    fun setPositiveButton(text: String, handler: ((SmartAlertDialog) -> Boolean)? = null) {
        positive = Button(text, handler)
    }

    @JvmOverloads
    fun setNegativeButton(@StringRes id: Int, handler: ((SmartAlertDialog) -> Boolean)? = null) {
        negative = Button(context.getString(id), handler)
    }

    @JvmOverloads
    fun setNegativeButton(text: String, handler: ((SmartAlertDialog) -> Boolean)? = null) {
        negative = Button(text, handler)
    }

    @JvmOverloads
    fun setNeutralButton(@StringRes id: Int, handler: ((SmartAlertDialog) -> Boolean)? = null) {
        neutral = Button(context.getString(id), handler)
    }

    @JvmOverloads
    fun setNeutralButton(text: String, handler: ((SmartAlertDialog) -> Boolean)? = null) {
        neutral = Button(text, handler)
    }

    @JvmOverloads
    fun setCancelButton(@StringRes id: Int, handler: ((SmartAlertDialog) -> Boolean)? = null) {
        cancelButton = Button(context.getString(id), handler)
    }

    @JvmOverloads
    fun setCancelButton(text: String, handler: ((SmartAlertDialog) -> Boolean)? = null) {
        cancelButton = Button(text, handler)
    }

    fun setOnDismiss(listener: (SmartAlertDialog) -> Unit) { onDismiss = listener }

    fun show() {
        if (shown != null) return
        val builder = AlertDialog.Builder(context).setCancelable(cancelable)
        title?.let { builder.setTitle(it) }
        message?.let { builder.setMessage(it) }
        icon().takeIf { it != 0 }?.let { builder.setIcon(it) }
        content()?.let { builder.setView(it) }
        positive?.let { builder.setPositiveButton(it.text, null) }
        (negative ?: cancelButton)?.let { builder.setNegativeButton(it.text, null) }
        neutral?.let { builder.setNeutralButton(it.text, null) }
        builder.setOnCancelListener { cancelButton?.handler?.invoke(this) }
        val dialog = builder.create()
        dialog.setOnDismissListener {
            if (shown === dialog) shown = null
            onDismiss?.invoke(this)
        }
        if (cancelable) dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
        shown = dialog
        dialog.show()
        // Replaced after show(), when the buttons exist, so that a handler can keep it open.
        bind(dialog, AlertDialog.BUTTON_POSITIVE, positive)
        bind(dialog, AlertDialog.BUTTON_NEGATIVE, negative ?: cancelButton)
        bind(dialog, AlertDialog.BUTTON_NEUTRAL, neutral)
    }

    fun cancel() = dismiss()

    fun dismiss() {
        val dialog = shown ?: return
        shown = null
        dialog.dismiss()
    }

    private fun bind(dialog: AlertDialog, which: Int, button: Button?) {
        if (button == null) return
        dialog.getButton(which).setOnClickListener {
            if (button.handler?.invoke(this) != false && shown === dialog) dismiss()
        }
    }

    private fun icon(): Int = when {
        image != 0 -> image
        !showIcon -> 0
        type == SmartAlertType.Warning || type == SmartAlertType.Error -> android.R.drawable.ic_dialog_alert
        else -> android.R.drawable.ic_dialog_info
    }

    private fun content(): View? {
        val view = customView
        (view?.parent as? ViewGroup)?.removeView(view)
        val text = description ?: return view
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        view?.let { layout.addView(it) }
        val descriptionView = TextView(context)
        descriptionView.setTextAppearance(androidx.appcompat.R.style.TextAppearance_AppCompat_Caption)
        descriptionView.text = text
        val pad = (24 * context.resources.displayMetrics.density).toInt()
        descriptionView.setPadding(pad, pad / 3, pad, pad / 3)
        layout.addView(descriptionView)
        return layout
    }
}
