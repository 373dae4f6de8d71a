/*
 * Tests two alert helpers on Robolectric. The signature tests sign with a fresh 2048-bit RSA key
 * and pass the Base64 public key, the data and the signature to SignatureVerifier.verify. The
 * queue test registers a SmartAlertLifecycle for activity callbacks and enqueues an alert before
 * any activity exists. It then checks that each alert shows on a Screen only after the previous
 * one is dismissed.
 */
package app.alerts

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.billing.AlertDefaults
import com.panaustikx.smartalert.SmartAlertType
import com.valsara.exifswissknife.AppHost
import com.valsara.exifswissknife.AppTest
import com.valsara.exifswissknife.R
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** SignatureVerifier's RSA checks and SmartAlertLifecycle's queue of alerts. */
class AlertsTest : AppTest() {
    /**
     * AppCompat reads the theme while the activity is created, so the app theme is set before
     * super.onCreate, and the dialogs shown on this screen use it.
     */
    class Screen : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
    }

    /**
     * This is lazy, so a key pair is generated only in the tests that sign or need the public key.
     */
    private val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
    private val publicKey by lazy { Base64.getEncoder().encodeToString(keys.public.encoded) }

    /**
     * The signature is SHA1withRSA over the text's UTF-8 bytes, Base64-encoded, as verify accepts
     * it in the test above.
     */
    private fun sign(data: String) = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA1withRSA").run { initSign(keys.private); update(data.toByteArray()); sign() })

    @Test
    fun verifyAcceptsOnlyTheSignatureOfTheData() {
        assertTrue(SignatureVerifier.verify(publicKey, "order:pro café", sign("order:pro café")))
        // A valid signature of other data is refused, so the signature is tied to this data, which
        // here includes a non-ASCII é.
        assertFalse(SignatureVerifier.verify(publicKey, "order:pro café", sign("order:free")))
    }

    @Test
    fun verifyRejectsEmptyOrMalformedInput() {
        val signature = sign("order:pro")
        assertFalse(SignatureVerifier.verify("", "order:pro", signature))
        // An empty argument returns false before the (bad) key is parsed.
        assertFalse(SignatureVerifier.verify("bad key", "", signature))
        assertFalse(SignatureVerifier.verify(publicKey, "order:pro", ""))
        assertFalse(SignatureVerifier.verify(publicKey, "order:pro", "=not base64"))
        // Unlike the cases above, a short non-empty key string makes verify throw
        // IllegalArgumentException instead of returning false.
        assertThrows(IllegalArgumentException::class.java) { SignatureVerifier.verify("AAAA", "order:pro", signature) }
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun tapDefaultButton(dialog: AlertDialog) {
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The positive button must carry the default label from AlertDefaults before it is
        // clicked.
        assertEquals(AppHost.app.getString(AlertDefaults.defaultButton), button.text.toString())
        button.performClick()
        // Idling runs the work the click queued on the main looper, so the dismissal and any next
        // alert have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun queuedAlertsShowOneAtATimeOnTheResumedActivity() {
        val app = AppHost.app as Application
        val alerts = SmartAlertLifecycle(app)
        app.registerActivityLifecycleCallbacks(alerts)
        alerts.enqueueAlert(R.string.sorry, R.string.help, SmartAlertType.Normal)
        // Nothing shows yet, because no activity has resumed to host the alert.
        assertNull(latest())

        Robolectric.buildActivity(Screen::class.java).setup()
        val first = latest()!!
        assertTrue(first.isShowing)
        assertEquals("Help", message(first))
        alerts.enqueueAlert(R.string.rate, R.string.share, SmartAlertType.Normal)
        // A second alert waits its turn, so the first dialog stays the latest one.
        assertSame(first, latest())

        tapDefaultButton(first)
        val second = latest()!!
        assertNotSame(first, second)
        assertFalse(first.isShowing)
        assertTrue(second.isShowing)
        assertEquals("Share", message(second))

        tapDefaultButton(second)
        assertFalse(second.isShowing)
        // With the queue empty, no new dialog appears after the second one is dismissed.
        assertSame(second, latest())
    }

    @Test
    fun aDashTVersionNameMakesATestBuild() {
        val app = AppHost.app as Application
        assertFalse(SmartAlertLifecycle(app).isTestBuild)
        // A versionName such as "2.4-T" is enough to make a new SmartAlertLifecycle report a test
        // build. The default name is not.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.4-T"
        assertTrue(SmartAlertLifecycle(app).isTestBuild)
    }
}
