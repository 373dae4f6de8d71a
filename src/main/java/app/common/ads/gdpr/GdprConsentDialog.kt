package app.common.ads.gdpr

import android.app.Activity
import androidx.preference.PreferenceManager
import com.panaustikx.smartalert.SmartAlertDialog
import com.valsara.exifswissknife.R

/**
 * The user's choice between personalized and non-personalized ads, asked once and remembered.
 * [onConsent] gets the helper, the choice, and the earlier one (null when it is asked the first
 * time); it runs at once when the choice is already known.
 */
class GdprConsentDialog(private val activity: Activity, private val onConsent: (GdprConsentDialog, String, String?) -> Unit) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

    init {
        val choice = prefs.getString(KEY, null)
        if (choice == null) ask { onConsent(this, it, null) } else onConsent(this, choice, choice)
    }

    /** Whether a choice is recorded, or, with [anyChoice] false, whether it is personalized ads. */
    fun consentGiven(anyChoice: Boolean): Boolean {
        val choice = prefs.getString(KEY, null) ?: return false
        return anyChoice || choice == PERSONALIZED
    }

    /** Asks for the choice again; [onDone] runs once it is recorded. */
    fun openSettings(onDone: (() -> Unit)?) {
        ask { onDone?.invoke() }
    }

    private fun ask(onChoice: (String) -> Unit) {
        val dialog = SmartAlertDialog(activity)
        dialog.setTitle(R.string.consentTitle)
        dialog.setMessage(R.string.consentMessage)
        dialog.setPositiveButton(R.string.consentPersonalized) { record(PERSONALIZED, onChoice) }
        dialog.setNegativeButton(R.string.consentNonPersonalized) { record(NON_PERSONALIZED, onChoice) }
        dialog.show()
    }

    private fun record(choice: String, onChoice: (String) -> Unit): Boolean {
        prefs.edit().putString(KEY, choice).apply()
        onChoice(choice)
        return true
    }

    private companion object {
        const val KEY = "gdprConsent"
        const val PERSONALIZED = "personalized"
        const val NON_PERSONALIZED = "nonPersonalized"
    }
}
