/*
 * Drives the map screen for photos with and without GPS tags, both through user steps and through
 * MapViewModel directly. Each position is checked by reading the composite GPS latitude and
 * longitude back from the file. The tests cover dragging markers and saving, leaving while
 * positions load, remembering the map type, and which recorded positions a save writes or keeps.
 */
package com.valsara.exifswissknife

import android.net.Uri
import androidx.preference.PreferenceManager
import app.media.model.MediaBean
import app.model.ModelStatus
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.valsara.exifswissknife.activity.fragment.map.MapViewModel
import com.valsara.exifswissknife.activity.main.MainViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: the map screen. */
class MapTest : AppTest() {
    /**
     * -n gives plain signed decimals, so a southern or western position reads as negative, as in
     * -33.5 and -70.25.
     */
    private fun position(file: File) = read(file, "-n", "-Composite:GPSLatitude", "-Composite:GPSLongitude")

    @Test
    fun dragsMarkersAndSaves() {
        val a = photo("A/a.jpg")
        val b = photo("A/b.jpg", "-GPSLatitude=10", "-GPSLatitudeRef=N", "-GPSLongitude=20", "-GPSLongitudeRef=E")
        start()
        AppHost.grantFolder(a.parentFile)
        // After image:1 the drag sets a.jpg's position, and after image:2 it sets b.jpg's,
        // replacing its 10 N, 20 E.
        steps("tap:a.jpg", "tap:b.jpg", "tap:Map", "image:1", "drag:-33.5,-70.25", "image:2", "drag:12.5,-45.75", "menu:Save")
        assertEquals("Saved", AppHost.toast())
        assertEquals("-33.5\n-70.25", position(a))
        assertEquals("12.5\n-45.75", position(b))
    }

    @Test
    fun leavingWhilePositionsLoad() {
        photo("A/a.jpg")
        photo("A/b.jpg", "-GPSLatitude=10", "-GPSLatitudeRef=N", "-GPSLongitude=20", "-GPSLongitudeRef=E")
        start()
        steps("tap:a.jpg", "tap:b.jpg")
        // The map screen shows, with its map ready, and is left while the positions load.
        leaveWhileExiftoolWorks("tap:Map")
        assertEquals(0, longRuns())
        assertTrue(screen(), "a.jpg" in screen())
    }

    @Test
    fun mapTypeIsRemembered() {
        photo("A/a.jpg")
        start()
        steps("tap:a.jpg", "tap:Map", "tap:Map type", "tap:Satellite", "back", "tap:Map")
        // The stored preference is 1, while the map is given GoogleMap.MAP_TYPE_SATELLITE, so the
        // stored value is not handed to the map as it stands.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(AppHost.app).getInt("mapType", 0))
        val map = (AppHost.activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment)!!
            .childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        var type = 0
        map.getMapAsync { type = it.mapType }
        // getMapAsync answers later on the main looper, and a map's type starts at normal rather
        // than 0, so type != 0 waits for that answer.
        AppHost.waitFor { type != 0 }
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, type)
    }

    @Test
    fun onlyPendingPositionsAreSavedAndAFailureStaysPending() {
        val a = photo("A/a.jpg")
        val b = photo("A/b.jpg", "-GPSLatitude=10", "-GPSLatitudeRef=N", "-GPSLongitude=20", "-GPSLongitudeRef=E")
        val bad = File(folder.root, "A/bad.jpg").apply { writeText("not a photo") }
        AppHost.launch(folder.root)
        val model = MapViewModel(AppHost.activity.application)
        val medias = listOf(a, b, bad).map { MediaBean(1, it.path, Uri.EMPTY) }
        medias.forEach { model.loadLatLng(it) }
        model.recordLatLng(medias[0], LatLng(1.0, 2.0))
        model.recordLatLng(medias[2], LatLng(3.0, 4.0))
        // Only positions recorded by recordLatLng count as pending: b.jpg already holds GPS tags
        // but is left out, while bad.jpg, which is not a photo, is in.
        assertEquals(listOf(medias[0], medias[2]), model.filterGeotagged(medias))
        val main = MainViewModel(AppHost.activity.application)
        val error = model.saveMediaPositions(model.filterGeotagged(medias), ModelStatus(), main)
        // A failed file gives an error that starts with its name. a.jpg is still written and
        // leaves the pending list, while bad.jpg stays in it.
        assertTrue(error, error!!.startsWith("bad.jpg: "))
        assertEquals(listOf(medias[2]), model.filterGeotagged(medias))
        assertEquals("1\n2", position(a))
    }
}
