/*
 * Names the store product that turns ads off, and hands out one ad status object shared by the
 * whole process.
 */
package app.common.ads.status

import android.content.Context

class AdStatus private constructor(context: Context) : AdStatusBase(context) {
    override val removeAdsProduct get() = "remove_ads"

    companion object {
        private var instance: AdStatus? = null

        /**
         * Later calls return the first instance whatever context they pass, because it is built on
         * the application context.
         */
        @JvmStatic
        fun forContext(context: Context) = instance ?: AdStatus(context.applicationContext).also { instance = it }
    }
}
