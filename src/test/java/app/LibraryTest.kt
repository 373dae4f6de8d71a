/*
 * Checks the app's small helpers on the Robolectric application: each test calls one helper, then
 * asserts on the preferences, intents, files, toasts or observed values it leaves behind. The
 * permission and rating tests start by asserting that nothing was marked, so they expect
 * preferences without earlier marks. The file-opening tests register a viewer activity and read
 * back the intent that was started. The live-data tests collect every delivered value in a list,
 * so the list's size counts the notifications.
 */
package app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.billing.BillingType
import app.livedata.BooleanLiveData
import app.livedata.BooleanNonNullObserver
import app.livedata.DistinctLiveData
import app.livedata.NonNullObserver
import app.livedata.NullCheckingObserver
import app.livedata.TransientLiveData
import app.permission.PermissionTracker
import app.rating.RatingManager
import app.singleton.SingletonHolder
import app.singleton.TwoArgSingletonHolder
import app.storage.StorageFile
import com.valsara.exifswissknife.AppHost
import com.valsara.exifswissknife.AppTest
import com.valsara.exifswissknife.activity.utils.FileOpener
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's small helpers: preferences, billing keys, file opening, storage, singletons, live data. */
class LibraryTest : AppTest() {
    /**
     * This is a getter, so each use reads the application of the test now running.
     */
    private val app get() = AppHost.app

    @Test
    fun permissionTrackerRemembersEachRequestedPermission() {
        val camera = "android.permission.CAMERA"
        assertFalse(PermissionTracker.INSTANCE.wasRequested(app, camera))
        PermissionTracker.INSTANCE.markRequested(app, camera)
        assertTrue(PermissionTracker.INSTANCE.wasRequested(app, camera))
        // Marks are kept per permission name, so marking the camera leaves the storage permission
        // unrequested.
        assertFalse(PermissionTracker.INSTANCE.wasRequested(app, "android.permission.READ_EXTERNAL_STORAGE"))
    }

    @Test
    fun billingTypesGiveTheStoreKeys() {
        // These are the type strings that the store's billing API uses for one-time products and
        // for subscriptions.
        assertEquals("inapp", BillingType.PRODUCT.typeKey)
        assertEquals("subs", BillingType.SUBSCRIPTION.typeKey)
    }

    @Test
    fun ratingManagerKeepsTheFirstUseAndTheRatedFlag() {
        val rating = RatingManager.INSTANCE
        rating.markFirstUse(app)
        val first = rating.getRatePrefs(app).getLong("firstRun", 0)
        assertTrue(first > 0)
        // The sleep means a second markFirstUse that did write would store a later time, and the
        // equality check below would catch it.
        Thread.sleep(5)
        rating.markFirstUse(app)
        assertEquals(first, rating.getRatePrefs(app).getLong("firstRun", 0))

        // Rating can be proposed until setRated(true) is called, and setRated(false) allows it
        // again.
        assertTrue(rating.canProposeRating(app))
        rating.setRated(app, true)
        assertFalse(rating.canProposeRating(app))
        rating.setRated(app, false)
        assertTrue(rating.canProposeRating(app))
    }

    /**
     * Writes a one-byte file under the shadowed external storage and creates its folders first, so
     * the opener gets a real path.
     */
    private fun sharedFile(name: String) = File(Environment.getExternalStorageDirectory(), name).apply { parentFile!!.mkdirs(); writeText("x") }

    @Test
    fun openFileViewsItThroughTheFileProvider() {
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.ViewActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("image/*")
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val file = sharedFile("DCIM/Photo.JPG")

        FileOpener.openFile(file.path, activity, null)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file is passed as a content URI under the app's provider authority, with a read
        // grant, not as a file path.
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.valsara.exifswissknife.provider", intent.data!!.authority)
        // With no type given, the MIME type comes from the .JPG extension in upper case; the next
        // call shows that a type passed in overrides it.
        assertEquals("image/jpeg", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        FileOpener.openFile(file.path, activity, "image/png")
        assertEquals("image/png", shadowOf(activity).nextStartedActivity.type)
    }

    @Test
    fun openFileToastsWhenNoAppCanOpenIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // No activity handles a text file here, so openFile starts nothing and shows a toast
        // instead.
        FileOpener.openFile(sharedFile("notes.txt").path, activity, null)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Cannot find a default application", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storageFileWritesReadsAndRenames() {
        val file = StorageFile(File(folder.root, "a.txt"))
        file.openOutputStream(app).use { it.write("first version".toByteArray()) }
        // The shorter second write must replace the file, not overwrite its start: otherwise
        // "first version" would read back as "secondversion".
        file.openOutputStream(app).use { it.write("second".toByteArray()) }
        assertEquals("second", file.openInputStream(app).use { it.readBytes().decodeToString() })

        assertTrue(file.renameTo(app, "b.txt"))
        // After renameTo, the old name is gone and the content sits under b.txt in the same
        // folder.
        assertFalse(file.exists())
        assertEquals("second", File(folder.root, "b.txt").readText())
    }

    @Test
    fun singletonHolderCreatesOnceFromTheFirstArgumentAndRetriesAFailure() {
        var calls = 0
        // The first call throws, so the holder must not keep that failure. The second call builds
        // from "second", and later arguments are ignored.
        val holder = SingletonHolder<StringBuilder, String> { arg -> if (++calls == 1) error("not ready") else StringBuilder(arg) }
        assertThrows(IllegalStateException::class.java) { holder.getOrCreate("first") }
        val instance = holder.getOrCreate("second")
        assertSame(instance, holder.getOrCreate("third"))
        assertEquals("second", instance.toString())
        // Two calls in all: the failed one and the one that built the instance. "third" creates
        // nothing.
        assertEquals(2, calls)
    }

    @Test
    fun twoArgSingletonHolderCreatesOnceFromTheFirstArgumentsAndRetriesAFailure() {
        var calls = 0
        val holder = TwoArgSingletonHolder<String, String, Int> { a, b -> if (++calls == 1) error("not ready") else "$a$b" }
        assertThrows(IllegalStateException::class.java) { holder.getOrCreate("a", 1) }
        // "b2" comes from the second pair of arguments, and (c, 3) returns that same object.
        assertEquals("b2", holder.getOrCreate("b", 2))
        assertSame(holder.getOrCreate("b", 2), holder.getOrCreate("c", 3))
        assertEquals(2, calls)
    }

    /**
     * Appends each delivered value, so the list's size counts the notifications.
     */
    private fun <T> MutableList<T>.observer() = Observer<T> { add(it) }

    @Test
    fun distinctLiveDataNotifiesOnlyForAnotherObject() {
        val value = mutableListOf(1)
        val data = DistinctLiveData<List<Int>>(value)
        val seen = ArrayList<List<Int>>()
        data.observeForever(seen.observer())
        // Setting the same list object again sends nothing, but an equal new list counts as a
        // change.
        data.value = value
        assertEquals(1, seen.size)
        data.value = mutableListOf(1)
        assertEquals(2, seen.size)
    }

    @Test
    fun transientLiveDataDeliversThenClearsAndNonNullObserversSkipNulls() {
        val data = TransientLiveData<String>()
        val raw = ArrayList<String?>()
        val nonNull = ArrayList<String>()
        val nullChecking = ArrayList<String>()
        data.observeForever(raw.observer())
        data.observeForever(NonNullObserver<String> { nonNull += it })
        data.observeForever(NullCheckingObserver<String> { nullChecking += it })
        data.value = "saved"
        // The raw observer sees the value and then the null it is cleared to. Both non-null
        // observers drop that null, and the data ends empty.
        assertEquals(listOf("saved", null), raw)
        assertEquals(listOf("saved"), nonNull)
        assertEquals(listOf("saved"), nullChecking)
        assertNull(data.value)

        val flags = MutableLiveData<Boolean>()
        val seen = ArrayList<Boolean>()
        flags.observeForever(BooleanNonNullObserver { seen += it })
        // The null is skipped, so only true arrives.
        flags.value = null
        flags.value = true
        assertEquals(listOf(true), seen)
    }

    @Test
    fun booleanLiveDataStartsFalse() {
        val data = BooleanLiveData()
        val seen = ArrayList<Boolean>()
        data.observeForever(seen.observer())
        // The flag is false before any set, and the observer receives that false as its first
        // value.
        assertFalse(data.flag)
        data.setFlag(true)
        assertTrue(data.flag)
        assertEquals(listOf(false, true), seen)
    }
}
