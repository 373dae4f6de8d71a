/*
 * Shows one media folder as a grid of its subfolders followed by its media files, and lets the
 * user select media and run actions on that selection. The "folderPath" argument is resolved to a
 * MediaFolder through appModel. The adapter reads that folder's subfolders and media, and taps
 * flip selection flags on MediaBean items and adjust the folder's selection count. An observer of
 * that count updates the count label and shows or hides the action layout. The action buttons open
 * map, keyword, EXIF and console screens for the folder path, or erase metadata of the selected
 * media on a background coroutine. wipeJob is the shared busy flag: rescan and a second erase are
 * skipped while it is set, and back navigation waits for it to clear.
 */
package com.valsara.exifswissknife.activity.fragment.gallery

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.fragment.console.ConsoleFragment
import com.valsara.exifswissknife.activity.fragment.exif.ExifFragment
import com.valsara.exifswissknife.activity.fragment.keywords.KeywordFragment
import com.valsara.exifswissknife.activity.fragment.map.MapFragment
import com.valsara.exifswissknife.activity.main.BackActionHandler
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.main.MainViewModel
import com.valsara.exifswissknife.activity.utils.ThumbUtils
import com.valsara.exifswissknife.activity.widget.GridSpacingItemDecoration
import com.valsara.exifswissknife.application.DisplayUnits.dpToPx
import com.panaustikx.smartalert.SmartAlertType
import com.panaustikx.smartalert.SmartAlertDialog

import app.model.AppModelKt.appModel
import app.media.model.MediaBean
import app.media.model.MediaFolder
import app.livedata.NullCheckingObserver
import app.storage.StorageManagerKt.getStorageManager

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements BackActionHandler so the hosting activity can route back presses here, letting the
 * pop be deferred while an erase is running.
 */
class GalleryFragment :
    Fragment(R.layout.fragment_gallery),
    BackActionHandler {
    /**
     * Scoped to this fragment; it performs the metadata erase for the selected media.
     */
    private val galleryViewModel: ExportViewModel by viewModels()
    /**
     * Shared with the hosting activity; it marks the start and end of the long erase and shows the
     * select-all tip.
     */
    private val drawerViewModel: MainViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated from the "folderPath" argument, and onDestroyView reads it.
     */
    private lateinit var mediaFolder: MediaFolder

    /**
     * Non-null only while an erase runs: it is set in wipeInfo and cleared on the main thread once
     * the erase returns.
     */
    private var wipeJob: Job? = null

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        inflater.inflate(R.menu.menu_fragment_gallery, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * A count of zero hides the action layout and any other value shows it. It writes to
     * actionLayout and selectedCount, which are looked up before observation starts.
     */
    private val selectedCountObserver =
        NullCheckingObserver { count: Int ->
            selectedCount.text = count.toString()
            actionLayout.visibility = if (count == 0) View.GONE else View.VISIBLE
        }

    override fun onDestroyView() {
        super.onDestroyView()
        // observeForever is not tied to a lifecycle, so this removal is the only thing detaching
        // the observer; without it the observer would keep writing to views of a destroyed layout.
        mediaFolder.getSelectionCount().removeObserver(selectedCountObserver)
    }

    private lateinit var actionLayout: ViewGroup
    private lateinit var selectedCount: TextView

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean =
        when (menuItem.itemId) {
            // Rescan only clears the back stack when no erase is running, but the item is reported
            // as handled either way.
            R.id.action_rescan -> {
                if (wipeJob == null) {
                    (activity as? MainDrawerActivity)?.clearBackStack()
                }
                true
            }

            else -> super.onOptionsItemSelected(menuItem)
        }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        (requireActivity() as AppCompatActivity).supportActionBar
            ?.setTitle(R.string.app_name)
        val context = view.context
        // Both the bundle and the "folderPath" string are required, and a missing one throws
        // IllegalArgumentException; open always supplies both.
        val args =
            arguments
                ?: throw IllegalArgumentException(
                    "No arguments for gallery fragment",
                )
        val folderPath =
            args.getString(
                "folderPath",
            ) ?: throw IllegalArgumentException(
                "No path for gallery fragment",
            )

        mediaFolder = appModel(context).getFolder(folderPath)
        val folderPathView = view.findViewById<TextView>(R.id.folderPath)
        // An empty path marks the root listing: the path label is hidden and the adapter gets
        // rootListing = true, which enables the storage badge.
        if (folderPath == "") {
            folderPathView.visibility = View.GONE
        } else {
            folderPathView.text = folderPath
        }

        val displayMetrics = resources.displayMetrics
        val strideWidth = 192f
        // Columns are the screen width in dp divided by 192, rounded. For example, 1080 px at
        // density 2.625 is about 411 dp, and 411 / 192 ≈ 2.14 rounds to 2 columns. The same count
        // feeds the spacing decoration.
        val spanCount =
            (
                displayMetrics.widthPixels / displayMetrics.density /
                    strideWidth
            ).roundToInt()
        val galleryRecycler = view.findViewById<RecyclerView>(R.id.galleryRecycler)
        galleryRecycler.layoutManager = GridLayoutManager(context, spanCount)
        val adapter = GalleryAdapter(mediaFolder, folderPath == "")
        galleryRecycler.adapter = adapter
        galleryRecycler.addItemDecoration(
            GridSpacingItemDecoration(
                dpToPx(8f),
                spanCount,
            ),
        )
        actionLayout = view.findViewById(R.id.actionLayout)
        selectedCount = view.findViewById(R.id.selectedCount)
        // Observation starts only after the two views the observer writes to have been found.
        mediaFolder.getSelectionCount().observeForever(selectedCountObserver)

        view.findViewById<View>(R.id.galleryAction_showMap).setOnClickListener {
            // Uses the nullable context, so a click arriving after detach does nothing.
            this.context?.let { c -> MapFragment.open(c, mediaFolder.path) }
        }
        view.findViewById<View>(R.id.galleryAction_keyword).setOnClickListener {
            this.context?.let { c -> KeywordFragment.open(c, mediaFolder.path) }
        }
        view.findViewById<View>(R.id.galleryAction_viewExif).setOnClickListener {
            this.context?.let { c -> ExifFragment.open(c, mediaFolder.path) }
        }

        view.findViewById<View>(R.id.galleryAction_eraseExif).setOnClickListener {
            // The erase starts only from the positive button; cancelling leaves the selection
            // untouched.
            val dialog = SmartAlertDialog(requireContext(), SmartAlertType.Warning)
            dialog.setTitle(R.string.wipeInfoTitle)
            dialog.setMessage(R.string.wipeInfoMessage)
            dialog.setPositiveButton(R.string.okContinue) {
                wipeInfo()
                true
            }
            dialog.setNegativeButton(R.string.cancel)
            dialog.show()
        }

        view.findViewById<View>(R.id.galleryAction_console).setOnClickListener {
            this.context?.let { c -> ConsoleFragment.open(c, mediaFolder.path) }
        }
    }

    override fun handleBack() {
        // Wait until a running wipe job has finished, without blocking the main thread that the
        // job ends on.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            while (wipeJob != null) {
                delay(10)
            }

            activity?.let {
                (it as MainDrawerActivity).popOrFinish()
            }
        }
    }

    private fun wipeInfo() {
        // Further confirmations while an erase is running are ignored.
        if (wipeJob != null) return
        // Paired with endLongRun, which runs on the main thread after the erase returns.
        drawerViewModel.beginLongRun()

        wipeJob =
            GlobalScope.launch {
                val error = galleryViewModel.eraseMetadata(mediaFolder.selectedMedias)
                withContext(Dispatchers.Main) {
                    drawerViewModel.endLongRun()
                    // Clearing the job on the main thread re-enables both rescan and another wipe,
                    // since wipeJob doubles as the busy flag.
                    wipeJob = null
                    // If the fragment is detached, no feedback is shown, but the busy state has
                    // already been cleared above.
                    val context = this@GalleryFragment.context ?: return@withContext
                    // A non-null error becomes the dialog message; null means success and gets a
                    // toast instead.
                    if (error != null) {
                        val dialog = SmartAlertDialog(context, SmartAlertType.Warning, false, true, false)
                        dialog.setTitle(R.string.problemTitle)
                        dialog.setMessage(error)
                        dialog.setNeutralButton(R.string.ok)
                        dialog.show()
                    } else {
                        Toast.makeText(
                            context,
                            getString(R.string.wipeInfoSuccess),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
    }

    /**
     * Presents subfolders first and then media in one flat index. As an inner class it reaches the
     * fragment's drawerViewModel, and its holders reach folderCount and the selection helpers.
     */
    private inner class GalleryAdapter(
        private val mediaFolder: MediaFolder,
        val rootListing: Boolean,
    ) : RecyclerView.Adapter<GalleryAdapter.MediaViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ) =
            MediaViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.fragment_gallery_item,
                    parent,
                    false,
                ),
            )

        /**
         * The counts are captured once at construction, so later changes to the folder's contents
         * are not reflected by this adapter instance.
         */
        private val folderCount = mediaFolder.getSubfolders().size
        private val mediaCount = mediaFolder.getMedias().size
        private val itemCount = folderCount + mediaCount

        override fun onBindViewHolder(
            holder: MediaViewHolder,
            position: Int,
        ) {
            // Example: with 3 subfolders and 5 media, positions 0–2 bind folders and position 4
            // binds media index 1.
            if (position < folderCount) {
                holder.bindFolder(mediaFolder.getSubfolders()[position])
            } else {
                holder.bindMedia(mediaFolder.getMedias()[position - folderCount])
            }
        }

        override fun getItemCount(): Int = itemCount

        inner class MediaViewHolder(
            mediaFolderView: View,
        ) : RecyclerView.ViewHolder(
                mediaFolderView,
            ) {
            private val image = mediaFolderView.findViewById<ImageView>(R.id.image)
            private val imageMask = mediaFolderView.findViewById<ImageView>(R.id.imageMask)
            private val videoMask = mediaFolderView.findViewById<ImageView>(R.id.videoMark)
            private val mediaName = mediaFolderView.findViewById<TextView>(R.id.mediaName)
            private val selectedView = mediaFolderView.findViewById<View>(R.id.selected)
            private val sdCardBadge = mediaFolderView.findViewById<ImageView>(R.id.sdCard)

            private val storageHelper = getStorageManager(mediaFolderView.context)

            private var path: String = ""
            /**
             * Null marks a folder row; the click handlers use it to choose between navigation and
             * selection.
             */
            private var media: MediaBean? = null

            init {
                mediaFolderView.setOnClickListener {
                    val theMedia = media
                    if (theMedia == null) {
                        // Folder rows open a nested gallery for the folder's path through open.
                        GalleryFragment.open(itemView.context, path)
                    } else {
                        val selected = !theMedia.isSelected
                        theMedia.isSelected = selected
                        selectedView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
                        // The ±1 goes to the folder's selection count, which drives the fragment's
                        // count observer.
                        updateSelectedCount(if (selected) 1 else -1)
                        drawerViewModel.showSelectAllTip(itemView)
                    }
                }
                // A long press on a media row sets every media item in the folder to the pressed
                // item's current state. Folder rows return false, so the press is not consumed.
                mediaFolderView.setOnLongClickListener {
                    val m = media
                    if (m != null) {
                        setAllMediasSelected(m.isSelected)
                        true
                    } else {
                        false
                    }
                }
            }

            /**
             * Every view is reset here because a holder can be recycled between folder rows and
             * media rows.
             */
            fun bindMedia(media: MediaBean) {
                this.media = media
                this.path = media.path
                sdCardBadge.visibility = View.GONE
                videoMask.visibility = if (media.type == 2) View.VISIBLE else View.INVISIBLE
                imageMask.visibility = View.INVISIBLE
                mediaName.text = media.fileName
                ThumbUtils.setThumbnail(image, media)
                selectedView.visibility = if (media.isSelected) View.VISIBLE else View.INVISIBLE
            }

            fun bindFolder(folder: MediaFolder) {
                this.media = null
                this.path = folder.path

                imageMask.visibility = View.VISIBLE
                videoMask.visibility = View.INVISIBLE
                // The label pairs the folder name with its selectedTotal in parentheses.
                mediaName.text =
                    String.format(
                        "%s (%d)",
                        folder.name,
                        folder.selectedTotal,
                    )
                ThumbUtils.setThumbnail(image, folder.cover)
                selectedView.visibility = View.INVISIBLE
                // The badge appears only in the root listing, when more than one storage root
                // exists and the folder path is inside the allowed roots.
                sdCardBadge.visibility =
                    if (rootListing &&
                        storageHelper.rootCount > 1 &&
                        storageHelper.isInAllowedRoots(folder.path)
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }

        fun updateSelectedCount(delta: Int) {
            mediaFolder.adjustSelectionCount(delta)
        }

        /**
         * Only items whose state differs are changed and redrawn, and delta is the net change. For
         * example, 5 media with 2 selected set to true changes 3 items, giving a delta of +3.
         */
        fun setAllMediasSelected(value: Boolean) {
            var delta = 0
            mediaFolder.getMedias().forEachIndexed { index, media ->
                if (media.isSelected != value) {
                    media.isSelected = value
                    notifyItemChanged(folderCount + index)
                    delta += if (value) 1 else -1
                }
            }
            updateSelectedCount(delta)
        }
    }

    companion object {
        /**
         * Builds a gallery carrying the path as its argument and shows it under the tag
         * "GalleryFolder" plus the path.
         */
        fun open(
            context: Context,
            path: String,
        ) {
            val galleryFragment =
                GalleryFragment()
                    .apply {
                        arguments =
                            Bundle().apply {
                                putString("folderPath", path)
                            }
                    }
            // Walk up the context chain to find the hosting activity.
            var ourContext = context
            // If the chain reaches a non-wrapper context without finding MainDrawerActivity,
            // nothing is shown.
            while (ourContext is ContextWrapper) {
                if (ourContext is MainDrawerActivity) {
                    ourContext.showFragment(galleryFragment, "GalleryFolder$path")
                    return
                }
                ourContext = ourContext.baseContext
            }
        }
    }
}
