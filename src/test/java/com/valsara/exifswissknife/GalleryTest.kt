/*
 * Tests the gallery: opening folders, selecting media by tap and long press, erasing all metadata,
 * leaving during an erase, the error shown for a bad file, and the card badge on folder tiles.
 * count reads the selection counter, or "none" when the action bar is hidden.
 */
package com.valsara.exifswissknife

import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2 and 3: the folders and media of the gallery, selecting them, and erasing all metadata. */
class GalleryTest : AppTest() {
    private fun count() = AppHost.activity.findViewById<View>(R.id.actionLayout).let {
        if (it.visibility == View.VISIBLE) AppHost.activity.findViewById<android.widget.TextView>(R.id.selectedCount).text.toString() else "none"
    }

    @Test
    fun browseAndSelect() {
        photo("A/a.jpg")
        photo("A/b.jpg")
        photo("B/c.jpg")
        start()
        // Folders show as their name with a media count, and a tap on a photo here selects it.
        steps("tap:A (2)", "tap:a.jpg")
        assertEquals("1", count())
        steps("long:a.jpg")
        assertEquals("2", count())
        // After these two presses the selection is empty and the action bar hides.
        steps("tap:b.jpg", "long:b.jpg")
        assertEquals("none", count())
        // Back leaves folder A for the folder list.
        steps("back")
        assertTrue(screen(), "B (1)" in screen())
    }

    @Test
    fun eraseAllMetadata() {
        val a = photo("A/a.jpg", "-Artist=Bob", "-XMP:Title=Sea")
        start()
        steps("tap:a.jpg", "tap:Erase", "tap:Continue")
        assertEquals("The metadata was erased.", AppHost.toast())
        assertEquals("", read(a, "-Artist", "-XMP:Title"))
    }

    @Test(timeout = 60_000)
    fun leavingDuringAWipe() {
        photo("A/a.jpg", "-Artist=Bob")
        photo("B/b.jpg", "-Artist=Bob")
        start()
        steps("tap:A (1)", "tap:a.jpg", "tap:Erase")
        // Continue and back are sent before settle, so the erase ends after the folder is left,
        // and its toast still shows.
        AppHost.perform("tap:Continue")
        AppHost.perform("back")
        settle()
        assertEquals("The metadata was erased.", AppHost.toast())
        assertTrue(screen(), "B (1)" in screen())
        steps("tap:B (1)", "tap:b.jpg", "tap:Erase")
        // A second erase, left while exiftool is held, must end without a long run still counted.
        leaveWhileExiftoolWorks("tap:Continue")
        assertEquals(0, longRuns())
    }

    @Test
    fun eraseErrorShowsTheProblem() {
        // Plain text named as a JPEG, so the erase fails and the problem names the file.
        File(folder.newFolder("A"), "bad.jpg").writeText("not a photo")
        start()
        steps("tap:bad.jpg", "tap:Erase", "tap:Continue")
        assertTrue(screen(), "Problem" in screen() && "bad.jpg: Not a valid JPG" in screen())
    }

    @Test
    fun cardBadgeOnlyInTheRootListing() {
        photo("phone/A/a.jpg")
        photo("card/B/b.jpg")
        AppHost.addCard(File(folder.root, "card"), "1234-ABCD")
        // Media come from the root; with the phone folder as primary storage, only the card's
        // folder carries the badge.
        AppHost.launch(folder.root, storage = File(folder.root, "phone"))
        // Finds the tile whose name matches and returns the visibility of its card icon.
        fun badge(tile: String) = AppHost.activity.findViewById<View>(R.id.galleryRecycler).let { list ->
            (list as android.view.ViewGroup).children().first { it.findViewById<android.widget.TextView>(R.id.mediaName).text == tile }
                .findViewById<View>(R.id.sdCard).visibility
        }
        assertEquals(View.GONE, badge("A (1)"))
        assertEquals(View.VISIBLE, badge("B (1)"))
    }

    private fun android.view.ViewGroup.children() = (0 until childCount).map { getChildAt(it) }
}
