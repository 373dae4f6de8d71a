package com.valsara.exifswissknife

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.billing.StoreBilling
import app.common.ads.status.AdStatus
import app.exiftool.ExifTool
import app.exiftool.ExifToolKt.getExifTool
import app.media.model.MediaFolder
import app.model.AppModel
import app.singleton.SingletonHolder
import app.storage.DocumentManager
import app.storage.DocumentUris
import app.storage.PermissionManager
import app.storage.StorageHack
import app.storage.StorageManagerKt.getStorageManager
import app.storage.StorageVolumes
import com.android.providers.media.FolderMediaProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.valsara.exifswissknife.activity.SplashActivity
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.main.MainViewModel
import com.valsara.exifswissknife.activity.widget.HorizontalImageCarousel
import com.valsara.exifswissknife.application.AppApplication
import com.valsara.exifswissknife.application.AppPreferences
import com.valsara.numberpicker.NumberPicker
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.TreeMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * The host's part of running the app in Robolectric: the device's storage and media store (a
 * folder of files), the user's answer to the storage permission request, and the main looper
 * that runs while exiftool works in the background.
 */
object AppHost {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The screen on top, and the screens below it. */
    lateinit var activity: Activity
    private val below = ArrayList<Activity>()

    /** What the app asked other apps to do (share, store, browser, ...). */
    val started = ArrayList<Intent>()

    /** Makes [storage] the device's storage, and serves the media of [folder] as its media store. */
    fun useMediaFolder(folder: File, storage: File = folder) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        FolderMediaProvider.folder = folder
        Robolectric.setupContentProvider(FolderMediaProvider::class.java, "media")
    }

    /** Runs the main looper, its clock and the background work until [done] holds, at most 30 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Waits until the activity's long runs (scans, exiftool reads and writes) are over. */
    fun settle(activity: FragmentActivity) {
        val model = ViewModelProvider(activity).get(MainViewModel::class.java)
        var quiet = 0
        waitFor { if (model.getRunCount().value == 0) ++quiet >= 10 else { quiet = 0; false } }
    }

    /**
     * Starts the app from its launcher activity on [folder] as a user does: the storage
     * permission is allowed when it is asked. Returns the splash when it stays (exiftool error),
     * else the main screen.
     */
    fun launch(folder: File, storage: File = folder): Activity {
        useMediaFolder(folder, storage)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        activity = splash
        waitFor { getExifTool(app).resultCodeLiveData.value != 0 }
        var answered: Any? = null
        waitFor {
            shadowOf(splash).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
                answered = request
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
                splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?
            // The hint before the storage permission request: the user goes on.
            if (dialog?.findViewById<TextView>(android.R.id.message)?.text == splash.getString(R.string.storePermHint)) {
                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                false
            } else splash.isFinishing || dialog != null
        }
        val intent = generateSequence { shadowOf(splash).nextStartedActivity }
            .firstOrNull { it.component?.className == MainDrawerActivity::class.java.name } ?: return splash
        while (shadowOf(splash).nextStartedActivity != null) continue
        val main = Robolectric.buildActivity(MainDrawerActivity::class.java, intent).setup().get()
        activity = main
        waitFor { main.supportFragmentManager.findFragmentById(R.id.fragment)?.tag?.startsWith("GalleryFolder") == true }
        settle(main)
        return main
    }

    /**
     * One thing the user does, then waits until the app has done it: tap:TEXT, long:TEXT (a view
     * that shows TEXT, or the N-th of them with TEXT#N), image:N (the N-th image of the strip),
     * type:NAME=TEXT (an edit field by its hint or id), menu:TITLE, drawer:TITLE, back,
     * pick:ID=N (a number picker), rate:N (N stars), scroll (the list down), drag:LAT,LNG (the
     * map's marker), folder:PATH (the answer of the system's folder picker; "folder:" cancels it).
     * A screen of the app that it opens comes on top.
     */
    fun step(step: String) {
        perform(step)
        (activity as? FragmentActivity)?.let { settle(it) }
        shadowOf(activity).nextStartedActivity?.let { intent ->
            val screen = intent.component?.className?.takeIf { intent.component!!.packageName == activity.packageName }
            if (screen == null) started += intent
            else {
                below += activity
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(screen) as Class<Activity>, intent).setup().get()
            }
        }
        if (activity.isFinishing && below.isNotEmpty()) activity = below.removeAt(below.size - 1)
    }

    /** The text of the latest toast, once. */
    fun toast(): String? = ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }

    /** Does a step as [step] does, without waiting for the app. */
    fun perform(step: String) {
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

    /** Adds a removable card with the folder of [card] to the device's storage. */
    fun addCard(card: File, uuid: String) {
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder(uuid, card, "Card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid(uuid).build())
    }

    /** Gives the app the lasting grant of [folder] that the folder picker gives. */
    fun grantFolder(folder: File) {
        getStorageManager(app)
        app.contentResolver.takePersistableUriPermission(DocumentUris.getTreeUri(folder.absolutePath), 3)
    }

    /** A small JPEG photo, with the tags exiftool writes from [tags] (such as "-Artist=Bob"). */
    fun photo(file: File, vararg tags: String): File {
        file.parentFile.mkdirs()
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        if (tags.isNotEmpty()) exiftool("-overwrite_original", *tags, file.path)
        return file
    }

    /** Runs the system's exiftool and returns what it printed. */
    fun exiftool(vararg args: String): String {
        val process = ProcessBuilder(listOf("exiftool") + args).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    /** The shown windows: the activity's, then the dialogs'. */
    private fun windows(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    /** The texts on the screen, one per line: hints in brackets, switches with their state. */
    fun screenText(): String {
        val lines = ArrayList<String>()
        fun visit(view: View) {
            if (!view.isShown) return
            if (view is TextView) {
                val text = view.text.toString().ifEmpty { if (view is EditText) view.hint?.let { "[$it]" } ?: "" else "" }
                if (view is CompoundButton) lines += (if (view.isChecked) "[on] " else "[off] ") + text
                else if (text.isNotBlank()) lines += text
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        windows(activity).forEach { visit(it) }
        return lines.joinToString("\n")
    }

    /** Draws the screen (dialogs on top, centred) into a PNG. */
    fun writeScreen(png: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (view in windows(activity)) {
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, if (view === root) 0f else (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Puts the app's shared objects back to their first state, as a new process would have them:
     * the next test's application creates them anew.
     */
    fun reset() {
        val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // A scan still running would fill the folder tree of the next test.
        (instance.get(AppModel.Companion) as AppModel?)
            ?.let { AppModel::class.java.getDeclaredField("scanJob").apply { isAccessible = true }.get(it) as Job? }
            ?.let { runBlocking { it.join() } }
        (instance.get(ExifTool.Companion) as ExifTool?)?.release()
        val creator = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
        for ((holder, type) in listOf(AppModel.Companion to AppModel::class.java, ExifTool.Companion to ExifTool::class.java,
                AppPreferences.companion to AppPreferences::class.java, StorageVolumes.Companion to StorageVolumes::class.java,
                StorageHack.Companion to StorageHack::class.java, DocumentManager.Companion to DocumentManager::class.java,
                PermissionManager.Companion to PermissionManager::class.java)) {
            val constructor = type.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
            instance.set(holder, null)
            creator.set(holder, { context: Context -> constructor.newInstance(context) })
        }
        (StorageVolumes::class.java.getDeclaredField("ROOTS").apply { isAccessible = true }.get(null) as TreeMap<*, *>).clear()
        AdStatus::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppApplication.setPermissionRequest(null)
        AppApplication.setMediaItems(null)
        AppApplication.setCurrentPath(null)
        AppApplication.setExitWhenDone(false)
        MediaFolder.clearFolders()
        StoreBilling.paid = false
        below.clear()
        started.clear()
    }
}
