// Stand-in for the app store's billing service, which can't run here: it answers that nothing was
// bought. Only a test's own call sets [paid].
package app.billing

import android.content.Context

object StoreBilling {
    /** Set by tests only. */
    var paid = false

    fun isPurchased(type: BillingType, product: String) = paid

    /** Reports whether the purchase was made. */
    fun purchase(context: Context, type: BillingType, product: String, onResult: (Boolean) -> Unit) {
        onResult(paid)
    }
}
