/*
 * Drives the keywords screen for photos in folder A, both through user steps and through
 * KeywordViewModel and its TagHolder directly. The screen tests select photos, open Keywords,
 * edit, save, then read the tags back from the files as one value per line, with absent tags left
 * out. The model tests check which tag fills each field and how one rating is derived from several
 * selected photos.
 */
package com.valsara.exifswissknife

import android.net.Uri
import com.google.android.material.textfield.TextInputLayout
import com.valsara.exifswissknife.activity.fragment.keywords.KeywordViewModel
import com.valsara.exifswissknife.activity.widget.MultiValueTextInputLayout
import app.media.model.MediaBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 7: the keywords screen. */
class KeywordTest : AppTest() {
    /**
     * Grants folder A first, then turns each file name into a tap step, so open("a.jpg", "b.jpg")
     * runs tap:a.jpg, tap:b.jpg and then tap:Keywords.
     */
    private fun open(vararg files: String) {
        start()
        AppHost.grantFolder(folder.root.resolve("A"))
        steps(*files.map { "tap:$it" }.toTypedArray(), "tap:Keywords")
    }

    @Test
    fun editsTwoPhotosAndSaves() {
        val a = photo("A/a.jpg")
        val b = photo("A/b.jpg", "-Artist=Bob")
        open("a.jpg", "b.jpg")
        // Title and keywords are typed with both photos selected; image:2 then leaves only a.jpg,
        // so rating 4 reaches a.jpg alone and b.jpg gets no rating line.
        steps("type:Title=Summer", "type:Keywords=sea", "image:2", "rate:4", "menu:Save")
        assertEquals("Saved", AppHost.toast())
        assertEquals("Summer\nSummer\nsea\n4", read(a, "-XMP:Title", "-ImageDescription", "-IPTC:Keywords", "-XMP:Rating"))
        assertEquals("Summer\nsea\nBob", read(b, "-XMP:Title", "-IPTC:Keywords", "-XMP:Rating", "-Artist"))
    }

    @Test
    fun severalValuesAndClearing() {
        val a = photo("A/a.jpg", "-XMP:Title=One")
        photo("A/b.jpg", "-XMP:Title=Two")
        open("a.jpg", "b.jpg")
        val title = AppHost.activity.findViewById<TextInputLayout>(R.id.titleLayout)
        // Two different titles give an empty field with its start icon shown; once image:2 leaves
        // only a.jpg, its title One appears.
        assertEquals("", title.editText!!.text.toString())
        assertTrue(title.isStartIconVisible)
        steps("image:2")
        assertEquals("One", title.editText!!.text.toString())
        steps("type:Title=", "menu:Save")
        assertEquals("", read(a, "-XMP:Title"))
        // After more layouts an edit is still reported once.
        title.requestLayout()
        AppHost.waitFor { true }
        var reports = 0
        (title as MultiValueTextInputLayout).onTextChangeListener = { reports++ }
        title.editText!!.setText("Sun")
        assertEquals(1, reports)
    }

    @Test
    fun tagPrecedence() {
        val tags = KeywordViewModel.TagHolder()
        tags.addTag("XMP:Title", "title")
        tags.addTag("EXIF:ImageDescription", "description")
        tags.addTag("XMP:Description", "other")
        tags.addTag("EXIF:Artist", "")
        tags.addTag("EXIF:Make", "camera")
        // EXIF:ImageDescription wins over XMP:Description even though that tag is added later, and
        // Make fills neither field.
        assertEquals("description", tags.descriptionText)
        assertEquals("", tags.authorText)
        tags.addTag("IPTC:By-line", "Bob")
        tags.addTag("EXIF:Artist", "Ann")
        assertEquals("Ann", tags.authorText)
    }

    @Test
    fun ratingFold() {
        val a = photo("A/a.jpg", "-XMP:Rating=3")
        val b = photo("A/b.jpg", "-XMP:Rating=3")
        AppHost.launch(folder.root)
        val model = KeywordViewModel(AppHost.activity.application)
        val medias = listOf(a, b).map { MediaBean(1, it.path, Uri.EMPTY) }
        medias.forEach { model.getOrLoadTags(it) }
        model.selectMedia(medias)
        assertEquals(3, model.getRating())
        // 9 is held at 5. After a.jpg alone is set to 2, the two photos differ and the rating is
        // -1. Text that is no number gives 0.
        model.applyRating("9")
        assertEquals(5, model.getRating())
        model.toggleSelection(medias[1])
        model.applyRating("2")
        model.toggleSelection(medias[1])
        assertEquals(-1, model.getRating())
        model.applyRating("abc")
        assertEquals(0, model.getRating())
    }
}
