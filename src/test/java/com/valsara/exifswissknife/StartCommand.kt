package com.valsara.exifswissknife

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.storage.DocumentUris
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.widget.HorizontalImageCarousel
import com.valsara.numberpicker.NumberPicker
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command: runs the app from its launcher activity on the media of the folder
 * -Dmedia.folder, then the user's steps -Dsteps (separated by ";"):
 * tap:TEXT, long:TEXT (a view that shows TEXT, or the N-th of them with TEXT#N), image:N (the N-th image of the strip), type:NAME=TEXT
 * (an edit field by its hint or id),
 * menu:TITLE, drawer:TITLE, back, pick:ID=N (a number picker), drag:LAT,LNG (the map's marker),
 * folder:PATH (the answer of the system's folder picker; folder: cancels it), scroll (the list down),
 * rate:N (N stars).
 * Prints the texts of the screen after each step (and what the app asks other apps to do) and
 * writes the last screen to target/screen.png.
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
        // The native graphics start on the main thread, before the app decodes thumbnails in the
        // background.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(64))
        Canvas(bitmap).drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, 4, 4, Matrix().apply { setRotate(90f) }, true), 0f, 0f, null)
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            .let { ThumbnailUtils.extractThumbnail(BitmapFactory.decodeByteArray(it, 0, it.size), 2, 2) }
        activity = AppHost.launch(folder.absoluteFile)
        show("start")
        val galleryShown = activity is MainDrawerActivity
        val below = ArrayList<Activity>()
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            perform(step)
            (activity as? FragmentActivity)?.let { AppHost.settle(it) }
            // A screen of the app that the step opened comes on top; other apps' are only named.
            shadowOf(activity).nextStartedActivity?.let { intent ->
                val screen = intent.component?.className?.takeIf { intent.component!!.packageName == activity.packageName }
                if (screen == null) println("started: ${intent.action} ${intent.dataString ?: ""} ${intent.extras?.keySet()?.associateWith { intent.extras!!.get(it) } ?: ""}")
                else {
                    below += activity
                    @Suppress("UNCHECKED_CAST")
                    activity = Robolectric.buildActivity(Class.forName(screen) as Class<Activity>, intent).setup().get()
                }
            }
            if (activity.isFinishing && below.isNotEmpty()) activity = below.removeAt(below.size - 1)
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
            "tap" -> clickable(findText(arg)).performClick()
            "long" -> clickable(findText(arg)).performLongClick()
            "image" -> (find { it is HorizontalImageCarousel } as HorizontalImageCarousel).let {
                it.findViewHolderForAdapterPosition(arg.toInt() - 1)!!.itemView.performClick()
            }
            "type" -> (find { it is EditText && arg.substringBefore('=') in names(it) } as EditText).setText(arg.substringAfter('='))
            "menu" -> {
                val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (0 until menu.size()).map { menu.getItem(it) }.first { it.title == arg })
            }
            "drawer" -> {
                val menu = activity.findViewById<NavigationView>(R.id.navView).menu
                (activity as MainDrawerActivity).onNavigationItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == arg })
            }
            "back" -> ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)?.onBackPressed() ?: activity.onBackPressed()
            "pick" -> (find { it is NumberPicker && arg.substringBefore('=') in names(it) } as NumberPicker)
                .pickByUser(arg.substringAfter('=').toInt())
            "drag" -> {
                val mapFragment = (activity as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragment)!!
                    .childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                mapFragment.getMapAsync { map: GoogleMap ->
                    val (lat, lng) = arg.split(',').map { it.trim().toDouble() }
                    map.dragMarker(map.markers.first { it.isDraggable }, LatLng(lat, lng))
                }
            }
            "rate" -> (find { it is RatingBar } as RatingBar).let { bar ->
                val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (arg.toFloat() - 0.5f) / bar.numStars
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                    bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
                }
            }
            "scroll" -> (find { it is RecyclerView && it !is HorizontalImageCarousel } as RecyclerView).let { it.scrollBy(0, it.height) }
            "folder" -> {
                val picker = shadowOf(activity).nextStartedActivityForResult
                val result = if (arg.isEmpty()) null else Intent().setData(DocumentUris.getTreeUri(File(arg).absolutePath))
                shadowOf(activity).receiveResult(picker.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            }
            else -> error("Unknown step $step")
        }
    }

    /** The [n]-th shown view that matches, in the dialogs first, then in the activity. */
    private fun find(n: Int = 1, match: (View) -> Boolean): View {
        val found = ArrayList<View>()
        fun search(view: View) {
            if (!view.isShown) return
            if (match(view)) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))
        }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).reversed().forEach { search(it.window!!.decorView) }
        search(activity.window.decorView)
        return found.getOrNull(n - 1) ?: error("Nothing on the screen matches")
    }

    /** A view that shows TEXT, or the N-th of them for TEXT#N. */
    private fun findText(arg: String): View {
        val n = arg.substringAfterLast('#', "").toIntOrNull()
        val text = if (n == null) arg else arg.substringBeforeLast('#')
        return find(n ?: 1) { (it as? TextView)?.text?.toString() == text }
    }

    /** An edit text's hint (or its layout's) and a view's id name. */
    private fun names(view: View) = listOfNotNull((view as? TextView)?.hint, (view.parent?.parent as? TextInputLayout)?.hint,
        if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null).map { it.toString() }

    private fun clickable(view: View): View {
        var v: View = view
        while (!v.isClickable && !v.isLongClickable && v.parent is View) v = v.parent as View
        return v
    }
}
