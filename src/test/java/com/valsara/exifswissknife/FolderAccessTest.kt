/*
 * Tests saving into a folder the app has no grant for, and the storage volumes and document URIs
 * built from paths. saveArtist edits and saves the Artist tag, which brings up the access dialog
 * and the folder picker, and each test then picks a folder or cancels. The read-only test swaps
 * the permission manager singleton, through reflection, for one built on a context that denies
 * writes.
 */
package com.valsara.exifswissknife

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import app.singleton.SingletonHolder
import app.storage.DocumentUris
import app.storage.PermissionManager
import app.storage.StorageManagerKt.getStorageManager
import com.valsara.exifswissknife.application.AppApplication
import com.valsara.exifswissknife.application.StorageAccessKt.activateInternalStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Job 10: a save in a folder that needs the user's grant. */
class FolderAccessTest : AppTest() {
    /**
     * No folder is granted before the save, so the access dialog must appear.
     */
    private fun saveArtist(): File {
        val a = photo("A/a.jpg", "-Artist=Bob")
        start()
        steps("tap:a.jpg", "tap:Metadata", "tap:Artist", "type:tagText=Ann", "tap:OK", "menu:Save")
        assertTrue(screen(), "Folder access needed" in screen())
        steps("tap:Choose the folder")
        return a
    }

    @Test
    fun saveGoesOnOnceTheFolderIsGranted() {
        val a = saveArtist()
        // The picker answers with the photo's folder; the save goes on, and the tree grant is the
        // only persisted permission.
        steps("folder:${a.parent}")
        assertEquals("Saved", AppHost.toast())
        assertEquals("Ann", read(a, "-Artist"))
        assertEquals(DocumentUris.getTreeUri(a.parent), AppHost.app.contentResolver.persistedUriPermissions.single().uri)
    }

    @Test
    fun cancelledPickerEndsWithNothingWritten() {
        val a = saveArtist()
        // An empty folder answer is a cancelled picker.
        steps("folder:")
        assertTrue(screen(), "Retry" in screen() && "Cancel" in screen())
        steps("tap:Cancel")
        assertEquals("Bob", read(a, "-Artist"))
        // After cancel, no permission request is left pending.
        assertNull(AppApplication.getPermissionRequest())
    }

    @Test
    fun aReadGrantIsAskedForWriting() {
        val a = photo("A/a.jpg")
        AppHost.useMediaFolder(folder.root)
        // The device lets the app read the folder, not write it.
        val readOnly = object : ContextWrapper(AppHost.app) {
            override fun checkUriPermission(uri: Uri?, pid: Int, uid: Int, modeFlags: Int) =
                if (modeFlags == Intent.FLAG_GRANT_WRITE_URI_PERMISSION) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        }
        // Puts a manager built on the read-only context into the singleton holder, opening the
        // private constructor by reflection.
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(PermissionManager.Companion,
            PermissionManager::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(readOnly))
        val volumes = getStorageManager(AppHost.app)
        // Persists only a read grant on the folder's tree.
        AppHost.app.contentResolver.takePersistableUriPermission(DocumentUris.getTreeUri(a.parent), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(volumes.hasReadAccess(a.parent))
        assertFalse(volumes.hasWriteAccess(a.parent))
        AppHost.activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // With read access alone, activation for the folder answers something other than null.
        assertNotNull(activateInternalStorage(AppHost.activity as AppCompatActivity, a.parent))
    }

    @Test
    fun uriRules() {
        val phone = folder.newFolder("phone")
        val card = folder.newFolder("card")
        // The card gets the id that appears in its tree URIs below.
        AppHost.addCard(card, "1234-ABCD")
        AppHost.useMediaFolder(folder.root, storage = phone)
        val volumes = getStorageManager(AppHost.app)
        // Two volumes: the phone folder as the primary root and the card as the one allowed root.
        assertEquals(2, volumes.rootCount)
        assertEquals(phone.path, volumes.primaryRoot)
        assertEquals(listOf(card.path), volumes.allowedRoots.toList())
        assertTrue(volumes.isInAllowedRoots("$card/Pics") && volumes.isPrimaryPath("$phone/DCIM") && !volumes.isPrimaryPath("$card/Pics"))
        assertEquals(card.path, volumes.findRootFor("$card/Pics/a.jpg"))
        val tree = DocumentUris.getTreeUri("$phone/DCIM")
        // A primary path becomes the primary volume with the relative path encoded after it, so a
        // slash inside becomes %2F on the next line.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3ADCIM", tree.toString())
        val document = DocumentUris.toSingleUri("$phone/DCIM/a.jpg", tree)
        assertEquals("$tree/document/primary%3ADCIM%2Fa.jpg", document.toString())
        assertTrue(DocumentUris.isTreeUri(tree) && !DocumentUris.isSingleUri(tree) && DocumentUris.isSingleUri(document) && !DocumentUris.isTreeUri(document))
        // getRootPath turns both URIs back into the paths they were built from.
        assertEquals(listOf("$phone/DCIM", "$phone/DCIM/a.jpg"), listOf(tree, document).map { DocumentUris.getRootPath(it) })
        assertEquals(tree, DocumentUris.getDocumentsTreeUri(document))
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3APics"), DocumentUris.getTreeUri("$card/Pics"))
        // A path outside every volume cannot become a tree URI.
        assertThrows(IllegalArgumentException::class.java) { DocumentUris.getTreeUri("/elsewhere/a") }
        AppHost.app.contentResolver.takePersistableUriPermission(tree, 3)
        // With a grant on the DCIM tree, a file nested below it maps to that tree; DCIMX only
        // shares the prefix and gets null.
        assertEquals(tree, DocumentUris.getDocumentUri(AppHost.app, "$phone/DCIM/2020/a.jpg"))
        assertNull(DocumentUris.getDocumentUri(AppHost.app, "$phone/DCIMX/a.jpg"))
        // The grant on DCIM gives no read access to a sibling folder.
        assertFalse(volumes.hasReadAccess("$phone/Other"))
    }
}
