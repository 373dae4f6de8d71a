/*
 * Tests the drawer and the toolbar menu: about and privacy, share and rate, settings, the ads
 * consent question, the ad view's lifecycle, the remove-ads purchase and the ad id in the
 * manifest. Links that leave the app are checked through the intents AppHost records as started.
 * Menu visibility is read straight from the drawer's and the toolbar's menus.
 */
package com.valsara.exifswissknife

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import app.billing.StoreBilling
import app.common.ads.status.AdStatus
import com.google.android.material.navigation.NavigationView
import com.panaustikx.ads.add.CustomAdView
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.application.AppApplication
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 11: the drawer and the menus. */
class DrawerTest : AppTest() {
    /**
     * Read each time, since some tests replace AppHost.activity with a new activity.
     */
    private val main get() = AppHost.activity as MainDrawerActivity

    private fun navItem(id: Int) = main.findViewById<NavigationView>(R.id.navView).menu.findItem(id)

    private fun menuItem(id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun aboutAndPrivacy() {
        // Registers an activity for a view intent on this address, so that intent resolves to
        // something.
        shadowOf(AppHost.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://exiftool.org")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        start()
        steps("drawer:About")
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertTrue(screen(), "Version 1.0\n© 2020–$year" in screen() && "Metadata work by ExifTool by Phil Harvey." in screen())
        steps("tap:Privacy")
        // single() also checks that the Privacy tap started exactly one activity.
        assertEquals(AppHost.app.getString(R.string.PrivacyURL), AppHost.started.single().dataString)
    }

    @Test
    fun shareAndRate() {
        start()
        steps("drawer:Share", "drawer:Rate the app")
        // The first two started intents, in order: share first, then the store.
        val (share, store) = AppHost.started
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(AppHost.app.getString(R.string.shareText), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
        assertEquals("market://details?id=com.valsara.exifswissknife", store.dataString)
        // Calls the drawer-state hook directly, then checks that neither the drawer nor the
        // toolbar still offers rating.
        main.onDrawerStateChanged(2)
        assertFalse(navItem(R.id.nav_rate).isVisible || menuItem(R.id.action_rate).isVisible)
    }

    @Test
    fun settingsTakeEffect() {
        val a = photo("A/a.jpg", "-Artist=Bob")
        // An audio file that the default settings keep out of the gallery.
        File(folder.root, "A/s.mp3").writeText("audio")
        start()
        assertFalse(screen(), "s.mp3" in screen())
        // After both settings are turned on, the gallery is scanned again before it is checked.
        steps("drawer:Settings", "tap:Overwrite files", "tap:Ignore audio", "back", "menu:Scan again")
        assertTrue(screen(), "s.mp3" in screen())
        steps("tap:a.jpg", "tap:Erase", "tap:Continue")
        assertEquals("", read(a, "-Artist"))
        // With overwrite on, no copy ending in _original is left next to the photo.
        assertFalse(File("$a" + "_original").exists())
    }

    @Test
    fun consentIsAskedOnceAndCanBeChanged() {
        start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app)
        // start() answered Yes to the ads question, which is stored as personalized.
        assertEquals("personalized", prefs.getString("gdprConsent", null))
        main.onDrawerStateChanged(2)
        assertTrue(navItem(R.id.nav_gdpr).isVisible)
        steps("drawer:Ads and privacy", "tap:No, show other ads")
        assertEquals("nonPersonalized", prefs.getString("gdprConsent", null))
        // A fresh activity checks that the question is not shown again once it has been answered.
        AppHost.activity = Robolectric.buildActivity(MainDrawerActivity::class.java).setup().get()
        assertFalse(screen(), "Ads and privacy" in screen())
    }

    @Test
    fun adsFollowTheActivity() {
        // Built without start(), so the test drives the activity and its ad view through pause,
        // resume, stop and destroy by hand.
        val controller = Robolectric.buildActivity(MainDrawerActivity::class.java).setup()
        val ad = controller.get().findViewById<CustomAdView>(R.id.adView)
        assertTrue(ad.isLoaded)
        controller.pause()
        assertTrue(ad.isPaused)
        controller.resume()
        assertFalse(ad.isPaused)
        controller.pause().stop().destroy()
        assertTrue(ad.isDestroyed)
    }

    @Test
    fun removeAdsAnswersUnpaid() {
        start()
        // Opens the drawer without animation so its remove-ads view can be checked at once.
        main.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START, false)
        main.onDrawerStateChanged(2)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.removeAd).visibility)
        steps("tap:Remove ads")
        // The store is not paid yet, so the purchase fails with a toast and ads stay on.
        assertEquals("The purchase could not be made.", AppHost.toast())
        assertTrue(AdStatus.forContext(AppHost.app).isAdsEnabled() && menuItem(R.id.action_ads).isVisible)
        // Once the store is marked paid, the next purchase succeeds and the toolbar item hides.
        StoreBilling.paid = true
        steps("menu:Remove ads")
        assertFalse(menuItem(R.id.action_ads).isVisible)
    }

    @Test
    fun adsNeedTheirIdInTheManifest() {
        // Clearing the application meta-data removes the ad id, so creating the application must
        // throw.
        shadowOf(AppHost.app.packageManager).getInternalMutablePackageInfo(AppHost.app.packageName).applicationInfo.metaData = null
        assertThrows(IllegalStateException::class.java) { (AppHost.app as AppApplication).onCreate() }
    }
}
