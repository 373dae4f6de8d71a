package app.common.rating.store

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.rating.RatingManager

/** Opens the app's page in the store so that the user can rate it. */
object RatingLauncher {
    /** [storeUri] gives the string id of the store's address format for a package name. */
    @JvmStatic
    fun openStore(context: Context, storeUri: (String) -> Int) {
        val address = context.getString(storeUri(context.packageName), context.packageName)
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
            RatingManager.INSTANCE.setRated(context, true)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, address, Toast.LENGTH_LONG).show()
        }
    }
}
