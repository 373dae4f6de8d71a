package app.common.ads.status

import android.app.Activity
import android.content.Context
import android.widget.Toast
import app.billing.BillingType
import app.billing.StoreBilling
import com.valsara.exifswissknife.R

/** Whether ads show, which the "remove ads" purchase turns off. */
abstract class AdStatusBase(private val context: Context) {
    protected abstract val removeAdsProduct: String

    private var adsEnabled = !StoreBilling.isPurchased(BillingType.PRODUCT, removeAdsProduct)

    fun isAdsEnabled() = adsEnabled

    /** Asks the store whether the purchase was made, then reports whether ads are on. */
    fun observeAdsEnabled(callback: (Boolean) -> Unit) {
        adsEnabled = !StoreBilling.isPurchased(BillingType.PRODUCT, removeAdsProduct)
        callback(adsEnabled)
    }

    /** Offers the purchase that removes the ads. */
    fun showRemoveAds(activity: Activity?) {
        StoreBilling.purchase(activity ?: context, BillingType.PRODUCT, removeAdsProduct) { paid ->
            adsEnabled = !paid
            if (!paid) Toast.makeText(context, R.string.purchaseUnavailable, Toast.LENGTH_LONG).show()
        }
    }
}
