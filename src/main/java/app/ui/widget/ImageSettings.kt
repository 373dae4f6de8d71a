/*
 * Shows a text bubble just above an anchor view. prepare has to run before show, because show does
 * nothing while no popup has been built. A tap on the bubble dismisses it.
 */
package app.ui.widget

import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valsara.exifswissknife.R

/** A tip shown in a bubble next to a view until it is touched. */
class ImageSettings(private val text: String) {
    enum class Gravity { TOP }

    private var popup: PopupWindow? = null

    /** Builds the bubble for the view's window. */
    fun prepare(anchor: View) {
        val label = TextView(anchor.context).apply {
            text = this@ImageSettings.text
            setBackgroundColor(ContextCompat.getColor(context, R.color.tipColor))
            setTextColor(0xFFFFFFFF.toInt())
            // Converts 12 dp into pixels for the current screen density.
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        // The popup is not focusable, so the window beneath it keeps key input.
        popup = PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            isOutsideTouchable = true
            isTouchable = true
            label.setOnClickListener { dismiss() }
        }
    }

    fun show(anchor: View, gravity: Gravity) {
        val window = popup ?: return
        // The bubble is measured without constraints so that its height is known before it is
        // placed.
        window.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        when (gravity) {
            // showAsDropDown puts the bubble below the anchor, so the offset lifts it by the
            // anchor's height plus its own. For example, with a 48 px anchor and a 100 px bubble
            // the y offset is -148, and the bubble's bottom edge sits on the anchor's top edge.
            Gravity.TOP -> window.showAsDropDown(anchor, 0, -anchor.height - window.contentView.measuredHeight)
        }
    }
}
