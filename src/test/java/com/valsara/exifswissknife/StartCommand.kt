package com.valsara.exifswissknife

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.widget.HorizontalImageCarousel
import com.valsara.numberpicker.NumberPicker
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command: runs the app from its launcher activity on the media of the folder
 * -Dmedia.folder, then the user's steps -Dsteps (separated by ";"):
 * tap:TEXT, long:TEXT (a view that shows TEXT), image:N (the N-th image of the strip), type:HINT=TEXT,
 * menu:TITLE, drawer:TITLE, back, pick:ID=N (a number picker), drag:LAT,LNG (the map's marker).
 * Prints the texts of the screen after each step and writes the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
class StartCommand {
    private lateinit var activity: Activity

    @After
    fun reset() = AppHost.reset()

    @Test
    fun run() {
        val folder = File(System.getProperty("media.folder") ?: error("Name the media folder: -Dmedia.folder=FOLDER"))
        activity = AppHost.launch(folder.absoluteFile)
        show("start")
        val galleryShown = activity is MainDrawerActivity
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            perform(step)
            (activity as? FragmentActivity)?.let { AppHost.settle(it) }
            show(step)
        }
        AppHost.writeScreen(activity, File("target/screen.png"))
        println("screen: target/screen.png")
        assertTrue("The gallery did not show", galleryShown)
    }

    private fun show(step: String) {
        println("=== screen after $step ===\n" + AppHost.screenText(activity))
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        ShadowToast.reset()
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "tap" -> clickable(find { (it as? TextView)?.text?.toString() == arg }).performClick()
            "long" -> clickable(find { (it as? TextView)?.text?.toString() == arg }).performLongClick()
            "image" -> (find { it is HorizontalImageCarousel } as HorizontalImageCarousel).let {
                it.findViewHolderForAdapterPosition(arg.toInt() - 1)!!.itemView.performClick()
            }
            "type" -> (find { it is EditText && (it.hint?.toString() == arg.substringBefore('=') ||
                    (it.parent?.parent as? com.google.android.material.textfield.TextInputLayout)?.hint?.toString() == arg.substringBefore('=')) } as EditText)
                .setText(arg.substringAfter('='))
            "menu" -> {
                val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
                activity.onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == arg })
            }
            "drawer" -> {
                val menu = activity.findViewById<NavigationView>(R.id.navView).menu
                (activity as MainDrawerActivity).onNavigationItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == arg })
            }
            "back" -> ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)?.onBackPressed() ?: activity.onBackPressed()
            "pick" -> (find { it is NumberPicker && it.resources.getResourceEntryName(it.id) == arg.substringBefore('=') } as NumberPicker)
                .pickByUser(arg.substringAfter('=').toInt())
            "drag" -> {
                val mapFragment = (activity as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragment)!!
                    .childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                mapFragment.getMapAsync { map: GoogleMap ->
                    val (lat, lng) = arg.split(',').map { it.trim().toDouble() }
                    map.dragMarker(map.markers.first { it.isDraggable }, LatLng(lat, lng))
                }
            }
            else -> error("Unknown step $step")
        }
    }

    /** The first shown view that matches, in the dialogs first, then in the activity. */
    private fun find(match: (View) -> Boolean): View {
        fun search(view: View): View? {
            if (!view.isShown) return null
            if (match(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))?.let { return it }
            return null
        }
        val roots = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).reversed().map { it.window!!.decorView } +
            activity.window.decorView
        return roots.firstNotNullOfOrNull { search(it) } ?: error("Nothing on the screen matches")
    }

    private fun clickable(view: View): View {
        var v: View = view
        while (!v.isClickable && !v.isLongClickable && v.parent is View) v = v.parent as View
        return v
    }
}
