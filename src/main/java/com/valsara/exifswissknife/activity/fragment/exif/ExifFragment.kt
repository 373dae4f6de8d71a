/*
 * Shows the tags of a folder's media one at a time and lets the user edit them, erase a group, and
 * save. A carousel picks the media. showTags reads that media's grouped tags in the background
 * through the fragment's view model and gives them to TagAdapter, which flattens them into one
 * list of header rows and tag rows. An edit goes into the tag's ValueHolder, and the carousel mark
 * and options menu are then refreshed. Erasing and saving also run off the main thread, between
 * beginLongRun and endLongRun of the main view model.
 */
package com.valsara.exifswissknife.activity.fragment.exif

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.exiftool.MetadataTags
import app.media.model.MediaBean
import app.media.model.ValueHolder
import app.media.model.ValueHolderUtils.hasPendingChange
import app.model.ModelStatus
import com.panaustikx.smartalert.SmartAlertDialog
import com.panaustikx.smartalert.SmartAlertType
import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.exifedit.ExifDialogEditor
import com.valsara.exifswissknife.activity.fragment.FolderSaveFragment
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.widget.HorizontalImageCarousel
import com.valsara.exifswissknife.application.AppApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The tags of the selected media, one media at a time, grouped: a tap on a writable tag edits it,
 * the group's erase button removes the group's tags, and save writes the edits.
 */
class ExifFragment : FolderSaveFragment(R.layout.fragment_exif) {

    companion object {
        /**
         * The folder path travels as the "folderPath" argument, and the fragment tag includes the
         * path, so each folder gets its own tag.
         */
        fun open(context: Context, path: String) {
            val fragment = ExifFragment().apply {
                arguments = Bundle().apply { putString("folderPath", path) }
            }
            var ctx = context
            // Unwraps ContextWrapper layers until the MainDrawerActivity is reached. If no such
            // activity is found, nothing is shown.
            while (ctx !is MainDrawerActivity && ctx is ContextWrapper) ctx = ctx.baseContext
            (ctx as? MainDrawerActivity)?.showFragment(fragment, "ExifFolder$path")
        }
    }

    /**
     * Scoped to this fragment, so the selected media outlives a recreated view, and onViewCreated
     * relies on that to restore the selection.
     */
    private val viewModel: ExifViewModel by viewModels()
    private lateinit var imageCarousel: HorizontalImageCarousel
    private val adapter = TagAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActionBarTitle(R.string.exifLabel)
        imageCarousel = view.findViewById(R.id.imageList)
        imageCarousel.setUp(mediaList)
        imageCarousel.onMediaClickedListener = { showTags(it) }
        view.findViewById<RecyclerView>(R.id.tagList).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        // Puts the edited mark back on every media that still has edits, for example after the
        // view is recreated.
        for (media in mediaList) updateMark(media)
        // Restores the earlier selection if there is one, otherwise selects the first media. An
        // empty list reads nothing.
        when {
            viewModel.hasSelectedMedia() -> showTags(viewModel.selectedMedia)
            mediaList.isNotEmpty() -> showTags(mediaList[0])
        }
    }

    /** Shows the tags of a media, read with exiftool unless they are already known. */
    private fun showTags(media: MediaBean) {
        // Clears the highlight of the old selection before it is replaced.
        if (viewModel.hasSelectedMedia()) imageCarousel.setHighlighted(viewModel.selectedMedia, false)
        viewModel.selectedMedia = media
        imageCarousel.setHighlighted(media, true)
        mainViewModel.beginLongRun()
        // GlobalScope is not tied to the fragment, so the result is checked before it is used.
        GlobalScope.launch {
            val tags = viewModel.readTags(media)
            withContext(Dispatchers.Main) {
                mainViewModel.endLongRun()
                // Ignored when the view is gone or another media was picked meanwhile, so a slow
                // read from an earlier tap cannot overwrite the rows of the newer media.
                // endLongRun still runs, which keeps it matched with beginLongRun.
                if (view != null && viewModel.selectedMedia === media) adapter.setTags(tags)
            }
        }
    }

    private fun updateMark(media: MediaBean) {
        // 0 removes the mark.
        imageCarousel.setMark(media, if (viewModel.hasEdits(media)) R.drawable.small_edited_mark else 0)
    }

    private fun editTag(key: String, holder: ValueHolder<String>) {
        ExifDialogEditor.showEditor(requireContext(), key, holder.value) { result ->
            if (result != null) {
                // The new value goes into the holder's second slot, and the row, the carousel mark
                // and the options menu are then redrawn from it.
                holder.second = result
                adapter.notifyDataSetChanged()
                updateMark(viewModel.selectedMedia)
                activity?.invalidateOptionsMenu()
            }
        }
    }

    private fun confirmEraseGroup(groupKey: String) {
        val dialog = SmartAlertDialog(requireContext(), SmartAlertType.Warning)
        dialog.setTitle(R.string.eraseGroupTitle)
        dialog.setMessage(getString(R.string.eraseGroupMessage, groupKey))
        // The erase always works on the one media currently selected.
        dialog.setPositiveButton(R.string.okContinue) {
            val list = listOf(viewModel.selectedMedia)
            // Without write access the erase waits for the folder grant, and the activity resumes
            // it with startEraseGroup.
            if (ensureFolderWritable(list)) {
                AppApplication.setMediaItems(list)
                AppApplication.setCurrentPath(groupKey)
            } else {
                startEraseGroup(list, groupKey)
            }
            true
        }
        dialog.setNegativeButton(R.string.cancel)
        dialog.show()
    }

    /** Removes the writable tags of a group from the media, then shows what is left. */
    fun startEraseGroup(list: List<MediaBean>, groupKey: String) {
        mainViewModel.beginLongRun()
        GlobalScope.launch {
            // saveGroupTags gives an error text or null for each media. Only the errors are kept,
            // and they are shown together, one per line; when there are none, null goes to
            // showError.
            val errors = list.mapNotNull { viewModel.saveGroupTags(it, groupKey) }
            withContext(Dispatchers.Main) {
                mainViewModel.endLongRun()
                // context is null once the fragment is detached, and the UI is then left alone.
                if (context != null) {
                    showError(if (errors.isEmpty()) null else errors.joinToString("\n"))
                    showTags(viewModel.selectedMedia)
                }
            }
        }
    }

    override fun loadMediaList(): List<MediaBean> = viewModel.filterWithTags(mediaList)

    override fun canSave(): Boolean = viewModel.hasAnyEdits()

    override fun buildSaveResult(toSave: List<MediaBean>, task: ModelStatus): String? =
        viewModel.saveMediaTags(toSave, task, mainViewModel)

    /**
     * After a save the edited marks are recomputed, and the selected media's tags are read again.
     */
    override fun onSaveSuccess(toSave: List<MediaBean>) {
        toSave.forEach { updateMark(it) }
        activity?.invalidateOptionsMenu()
        showTags(viewModel.selectedMedia)
    }

    /** One row per group (its key and erase button), then one per tag of the group. */
    private inner class TagAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A null holder marks a group header, so headers and their tags alternate in one list. For
         * example, group A with two tags gives the rows A, a1, a2.
         */
        private val rows = ArrayList<Pair<String, ValueHolder<String>?>>()

        fun setTags(tags: GroupTags) {
            rows.clear()
            for ((group, typeTags) in tags) {
                rows += group to null
                typeTags.forEach { (key, holder) -> rows += key to holder }
            }
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size

        /**
         * View type 0 is a group header; view type 1 is a tag.
         */
        override fun getItemViewType(position: Int) = if (rows[position].second == null) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 0) R.layout.exif_group_item else R.layout.exif_tag_item
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (key, value) = rows[position]
            val item = holder.itemView
            if (value == null) {
                item.findViewById<TextView>(R.id.groupName).text = key
                // Listeners are set again on every bind because recycled rows may have shown
                // another group.
                item.findViewById<View>(R.id.eraseGroup).setOnClickListener { confirmEraseGroup(key) }
                return
            }
            // Every tag key in the rows must be in MetadataTags.tags, or the !! throws.
            val tag = MetadataTags.tags[key]!!
            item.findViewById<TextView>(R.id.tagName).text = getString(tag.format)
            item.findViewById<TextView>(R.id.tagValue).text = value.value
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the mark
            // shows.
            item.findViewById<View>(R.id.tagEdited).visibility = if (hasPendingChange(value)) View.VISIBLE else View.INVISIBLE
            // Passing null for a read-only tag also clears a listener left on the row when it was
            // recycled from a writable tag.
            item.setOnClickListener(if (tag.isWritable) View.OnClickListener { editTag(key, value) } else null)
        }
    }
}
