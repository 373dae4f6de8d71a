package com.valsara.exifswissknife.application

import kotlin.math.roundToInt

object DisplayUnits {
    /** Pixels of a length in dp on this screen; the metrics are set when the app starts. */
    @JvmStatic
    fun dpToPx(dp: Float) = (dp * AppApplication.companion.displayMetrics.density).roundToInt()
}
