package com.valsara.exifswissknife.activity.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import app.media.model.MediaBean
import app.model.ModelStatus
import app.storage.StorageVolumes
import app.storage.StorageManagerKt.getStorageManager
import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.main.BackActionHandler
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.application.AppApplication
import com.valsara.exifswissknife.application.StorageAccessKt.activateExternalStorage
import com.valsara.exifswissknife.application.StorageAccessKt.activateInternalStorage
import com.panaustikx.smartalert.SmartAlertDialog
import com.panaustikx.smartalert.SmartAlertType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment for gallery views that support a save operation.
 * Owns: OptionsMenu (save), background save, back-navigation with save prompt.
 */
abstract class FolderSaveFragment(layoutId: Int) : GalleryFragment(layoutId), BackActionHandler {

    private val storageHelper: StorageVolumes by lazy {
        getStorageManager(requireContext())
    }

    private var saveJob: Job? = null
    private var saveTask: ModelStatus? = null
    private var cache: HashMap<Any, Any>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_fragment_save, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_record) {
            saveMedia(false)
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // onPrepareOptionsMenu runs when the menu is shown or invalidated, so the save item tracks
        // canSave() only at those points.
        menu.findItem(R.id.action_record)?.isEnabled = canSave()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, the menu callbacks above are never called.
        setHasOptionsMenu(true)
    }

    // ─── Save initiation ─────────────────────────────────────────────────────

    /** Subclasses return the media list to save. */
    protected abstract fun loadMediaList(): List<MediaBean>

    /** Subclasses return true when there are pending changes to save. */
    abstract fun canSave(): Boolean

    private fun saveMedia(exitWhenDone: Boolean) {
        // Only one save at a time; saveJob is cleared on the main thread once the result is
        // handled.
        if (saveJob != null) return

        val toSave = loadMediaList()
        // An empty list does nothing, with no message shown.
        if (toSave.isEmpty()) return

        // Ensure filesystem write access before attempting save
        if (ensureFolderWritable(toSave)) {
            // When storage must be activated, no save starts here; the list and the exit flag are
            // kept in AppApplication.
            AppApplication.setMediaItems(toSave)
            AppApplication.setExitWhenDone(exitWhenDone)
        } else {
            doSave(toSave, exitWhenDone)
        }
    }

    fun doSave(mediaList: List<MediaBean>, exitWhenDone: Boolean) {
        // Repeats the guard because doSave is public and can be called directly.
        if (saveJob != null) return

        // Paired with endLongRun in the result handler below.
        mainViewModel.beginLongRun()
        saveTask = ModelStatus()
        // The save runs in the background; the result is handled on the main thread
        saveJob = GlobalScope.launch {
            // Runs on Dispatchers.Default, since no dispatcher is given to launch; saveTask was
            // set just before.
            val info = buildSaveResult(mediaList, saveTask!!)
            withContext(Dispatchers.Main) {
                showError(info)
                if (context != null) {
                    // Navigates back only when an exit was asked for and the save returned no
                    // error; otherwise onSaveSuccess runs, even when info holds an error.
                    if (exitWhenDone && info == null) {
                        navigateBack()
                    } else {
                        onSaveSuccess(mediaList)
                    }
                }
                // The activity's long run ends even when the fragment was detached meanwhile.
                mainViewModel.endLongRun()
                saveTask = null
                saveJob = null
            }
        }
    }

    /** Called after a save unless the fragment navigates back right away. */
    protected abstract fun onSaveSuccess(toSave: List<MediaBean>)

    /** Performs the save; returns an error message, or null on success. */
    protected abstract fun buildSaveResult(toSave: List<MediaBean>, task: ModelStatus): String?

    protected fun showError(info: String?) {
        if (context == null) return
        // A non-null info is the error text; null shows the success toast.
        if (info != null) {
            val alert = SmartAlertDialog(requireContext(), SmartAlertType.Warning, false, true)
            alert.setTitle(R.string.problemTitle)
            alert.setMessage(info)
            alert.setPositiveButton(R.string.ok)
            alert.show()
        } else {
            Toast.makeText(requireContext(), R.string.saveSuccess, Toast.LENGTH_LONG).show()
        }
    }

    // ─── Back navigation ─────────────────────────────────────────────────────

    override fun clearCache() {
        cache?.clear()
    }

    override fun handleBack() {
        // A save is already running
        if (saveJob != null) {
            // While a save runs, back does not navigate; it only calls isReady() on the running
            // task.
            saveTask?.isReady()
            return
        }

        // Nothing to save, so leave without asking.
        if (!canSave()) {
            navigateBack()
            return
        }

        val alert = SmartAlertDialog(requireContext(), SmartAlertType.Warning, false, false, true)
        alert.setTitle(R.string.saveChangeTitle)
        alert.setMessage(R.string.saveChangeMessage)
        alert.setPositiveButton(R.string.save) {
            // Passing true makes the fragment navigate back after a save with no error.
            saveMedia(true)
            true
        }
        alert.setNegativeButton(R.string.cancel)
        alert.setNeutralButton(R.string.ignore) {
            navigateBack()
            true
        }
        alert.show()
    }

    protected open fun navigateBack() {
        // Does nothing when detached; the host must be a MainDrawerActivity or the cast throws.
        val activity = activity ?: return
        (activity as MainDrawerActivity).popOrFinish()
    }

    // ─── Folder access helpers ───────────────────────────────────────────────

    /**
     * Ensures the folder containing the first media item is writable.
     * If not, activates the appropriate storage volume.
     *
     * @return true when an activation is needed (caller should store state and return);
     *         false when already writable or the list is empty.
     */
    protected fun ensureFolderWritable(mediaList: List<MediaBean>): Boolean {
        if (mediaList.isEmpty()) return false
        // Only the first item's folder is checked; a path with no parent directory throws here.
        val path = File(mediaList[0].path).parent!!
        if (storageHelper.hasWriteAccess(path)) return false

        if (storageHelper.isInAllowedRoots(path)) {
            activateExternalStorage(requireActivity(), path)
        } else {
            activateInternalStorage(requireActivity(), path)
        }
        return true
    }
}
