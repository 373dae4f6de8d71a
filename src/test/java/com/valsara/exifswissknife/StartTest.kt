/*
 * Checks how the app starts and the model code the start rests on. Launching reaches the gallery
 * with one entry per media folder. Denying storage access keeps the splash screen open with its
 * hint. MediaFolder builds a folder tree with selection counts, and MediaScanner collects media.
 * The scans read either the test folder's media or the fixed rows that PathlessRowProvider serves.
 */
package com.valsara.exifswissknife

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import androidx.preference.PreferenceManager
import app.exiftool.ExifToolKt.getExifTool
import app.media.model.MediaBean
import app.media.model.MediaFolder
import app.model.AppModelKt.appModel
import app.model.MediaScanner
import com.valsara.exifswissknife.activity.SplashActivity
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 1: from the launcher to the gallery, and the rules the start rests on. */
class StartTest : AppTest() {
    @Test
    fun startsOnTheGallery() {
        photo("A/a.jpg")
        photo("B/b.jpg")
        assertTrue(AppHost.launch(folder.root) is MainDrawerActivity)
        assertTrue(screen(), "A (1)" in screen() && "B (1)" in screen())
        assertEquals(AppHost.exiftool("-ver").trim(), getExifTool(AppHost.app).version())
    }

    @Test
    fun storageDenialShowsTheHint() {
        AppHost.addCard(folder.newFolder("card"), "1234-ABCD")
        AppHost.useMediaFolder(folder.root)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppHost.activity = splash
        AppHost.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        AppHost.step("tap:Give the permission")
        val request = shadowOf(splash).lastRequestedPermission
        // The denial is answered by hand: the request Robolectric recorded is replayed with
        // PERMISSION_DENIED for each permission it asked for.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        AppHost.step("tap:Close")
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.permStorageHint).visibility)
        assertTrue(!splash.isFinishing)
    }

    @Test
    fun folderTreeAndSelectionCounts() = runBlocking {
        MediaFolder.clearFolders()
        // In the scan's path order, a subfolder's media come before its parent's.
        for (path in listOf("/r/A/C/c.jpg", "/r/A/a.jpg", "/r/A/b.jpg", "/r/B/d.jpg")) MediaFolder.addMedia(MediaBean(1, path, Uri.EMPTY))
        val root = MediaFolder.rootFolder
        assertEquals("", root.path)
        assertEquals(listOf("/r/A", "/r/B"), root.getSubfolders().map { it.path })
        assertEquals(listOf("/r/A", "/r/B"), MediaFolder.rootFolder.getSubfolders().map { it.path })
        val a = MediaFolder.getFolder("/r/A")!!
        assertEquals(listOf("/r/A/C"), a.getSubfolders().map { it.path })
        // Totals include subfolders: A has 3, from a.jpg, b.jpg and C's c.jpg, and the root has 4
        // once B's d.jpg is added.
        assertEquals(3, a.selectedTotal)
        assertEquals(4, root.selectedTotal)
        // Adding 3 to A is accepted, but a further 1 throws, and so does -1 on B, where nothing
        // was added.
        a.adjustSelectionCount(3)
        assertThrows(IllegalArgumentException::class.java) { a.adjustSelectionCount(1) }
        assertThrows(IllegalArgumentException::class.java) { MediaFolder.getFolder("/r/B")!!.adjustSelectionCount(-1) }
        MediaFolder.clearFolders()
        MediaFolder.addMedia(MediaBean(1, "/r/A/a.jpg", Uri.EMPTY))
        // With a single top folder, the root is that folder itself rather than an empty-path
        // folder above it.
        assertEquals("/r/A", MediaFolder.rootFolder.path)
    }

    @Test
    fun scannerSourcesAndIgnoredAudio() {
        photo("A/a.jpg")
        File(folder.root, "A/s.mp3").writeText("audio")
        File(folder.root, "A/v.mp4").writeText("video")
        AppHost.useMediaFolder(folder.root)
        fun scan() = MediaScanner(appModel(AppHost.app), AppHost.app.contentResolver).collect().map { it.type to it.fileName }
        // Audio is left out by default. The photo has type 1 and the video type 2, and both count
        // by their file names even though they hold plain text.
        assertEquals(listOf(1 to "a.jpg", 2 to "v.mp4"), scan())
        // commit() writes the preference before it returns, so the next scan already sees audio
        // allowed; s.mp3 then falls between the other two in file-name order.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app).edit().putBoolean("ignoreAudio", false).commit()
        assertEquals(listOf(1 to "a.jpg", 3 to "s.mp3", 2 to "v.mp4"), scan())
    }

    /** A media store whose external images are a row without a path, then a photo. */
    class PathlessRowProvider : ContentProvider() {
        override fun query(uri: Uri, columns: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("_id", "_data")).apply {
                // Only external image queries get rows: id 1 with a null _data and id 2 with a
                // path. Every other URI gives an empty cursor with the same two columns.
                if (uri.pathSegments.take(2) == listOf("external", "images")) listOf(1L to null, 2L to "/r/a.jpg").forEach { addRow(arrayOf(it.first, it.second)) }
            }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun scannerSkipsARowWithoutAPath() {
        // Registered under the media authority, this provider answers the scanner's queries in
        // place of the media store for this test.
        Robolectric.setupContentProvider(PathlessRowProvider::class.java, "media")
        assertEquals(listOf("/r/a.jpg"), MediaScanner(appModel(AppHost.app), AppHost.app.contentResolver).collect().map { it.path })
    }
}
