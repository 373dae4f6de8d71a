package com.valsara.exifswissknife.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

/** The rating of the selected media: 0 to 5 stars. */
class NotationView(context: Context, attrs: AttributeSet?) : RatingBar(context, attrs) {
    private var listener: ((Int) -> Unit)? = null

    init {
        numStars = 5
        stepSize = 1f
        setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) listener?.invoke(rating.toInt())
        }
    }

    fun setValue(value: Int) {
        rating = value.toFloat()
    }

    /** Called with the stars the user chose. */
    fun setOnRatingChangeListener(listener: (Int) -> Unit) {
        this.listener = listener
    }
}
