package app.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens web pages in the user's browser. */
object AppUtils {
    private fun viewIntent(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @JvmStatic
    fun isBrowserAvailable(context: Context) =
        viewIntent("https://exiftool.org").resolveActivity(context.packageManager) != null

    @JvmStatic
    fun openUrl(context: Context, url: String) {
        context.startActivity(viewIntent(url))
    }

    /** The privacy policy is offered where a browser can show it. */
    @JvmStatic
    fun shouldShowPrivacy(context: Context) = isBrowserAvailable(context)
}
