package app.billing

import com.valsara.exifswissknife.R

object AlertDefaults {
    /** The button that closes a queued alert. */
    @JvmField
    val defaultButton = R.string.ok
}
