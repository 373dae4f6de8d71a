package com.valsara.exifswissknife.activity.fragment.keywords

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import app.model.ModelStatus
import app.media.model.MediaBean
import app.livedata.BooleanNonNullObserver
import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.fragment.FolderSaveFragment
import com.valsara.exifswissknife.activity.main.MainDrawerActivity
import com.valsara.exifswissknife.activity.widget.HorizontalImageCarousel
import com.valsara.exifswissknife.activity.widget.MultiValueTextInputLayout
import com.valsara.exifswissknife.activity.widget.NotationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KeywordFragment : FolderSaveFragment(R.layout.fragment_keyword) {

    private lateinit var imageCarousel: HorizontalImageCarousel
    private lateinit var title: MultiValueTextInputLayout
    private lateinit var subject: MultiValueTextInputLayout
    private lateinit var keywords: MultiValueTextInputLayout
    private lateinit var comment: MultiValueTextInputLayout
    private lateinit var rating: NotationView
    private lateinit var author: MultiValueTextInputLayout
    private lateinit var copyright: MultiValueTextInputLayout

    private val viewModel: KeywordViewModel by viewModels()
    /**
     * Non-null only while tag loading is running; it is cleared when loading finishes or in
     * navigateBack, so navigateBack can end the long run that loadTags began.
     */
    private var loadTagsJob: Job? = null

    /**
     * Rebuilding the options menu makes canSave be read again after each canSaveState change.
     */
    private val canSaveObserver =
        BooleanNonNullObserver { activity?.invalidateOptionsMenu() }

    override fun onResume() {
        super.onResume()
        // Show a tip if the media list is two or more
        if (mediaList.size > 1) {
            // The tip is anchored to the second media item, which is why at least two are
            // required; when createCarouselTip returns null no tip is shown.
            mainViewModel.createCarouselTip()?.let {
                imageCarousel.setToolTip(it, mediaList[1])
            }
        }
    }

    companion object {
        fun open(context: Context, path: String) {
            val fragment = KeywordFragment().apply {
                arguments = Bundle().apply {
                    putString("folderPath", path)
                }
            }
            // Walk up the context wrappers to find the hosting main activity
            var ctx: Context = context
            var activity: MainDrawerActivity? = null
            // The given context may be a wrapper around the activity, so the baseContext chain is
            // followed until a MainDrawerActivity appears; if none is found the fragment is
            // silently not shown.
            while (ctx is ContextWrapper) {
                if (ctx is MainDrawerActivity) {
                    activity = ctx
                    break
                }
                ctx = ctx.baseContext
            }
            // The tag includes the folder path, so each folder gets its own fragment tag.
            activity?.showFragment(fragment, "KeywordFolder$path")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setActionBarTitle(R.string.keywordsLabel)
        title = view.findViewById(R.id.titleLayout)
        subject = view.findViewById(R.id.subjectLayout)
        keywords = view.findViewById(R.id.keywordLayout)
        comment = view.findViewById(R.id.commentLayout)
        rating = view.findViewById(R.id.rating)
        author = view.findViewById(R.id.authorLayout)
        copyright = view.findViewById(R.id.copyrightLayout)

        imageCarousel = view.findViewById(R.id.imageList)
        imageCarousel.setUp(mediaList)

        // If no saved state, then initialize internal model, start with all media list selected
        if (savedInstanceState == null) {
            // A fresh fragment must start with an empty selection; on restore the view model keeps
            // its selection, so this step is skipped.
            require(viewModel.selectedMedia.isEmpty()) { "BUG: Model selected medias not empty." }
            viewModel.selectMedia(mediaList)
        }
        // Highlight all selected media from model
        for (media in viewModel.selectedMedia.values)
            imageCarousel.setHighlighted(media, true)
        // Marks are updated for every media, not only the selected ones, so already-edited items
        // show their mark from the start.
        for (media in mediaList)
            updateMediaMark(media)

        // Listeners are attached only after all tags are loaded, so edits cannot reach the view
        // model before the loading is done.
        loadTags()

        viewModel.canSaveState.observe(viewLifecycleOwner, canSaveObserver)
    }

    override fun loadMediaList(): List<MediaBean> {
        return viewModel.filterSelectedWithTags(mediaList)
    }

    override fun canSave(): Boolean {
        // Before canSaveState is first set its value is null, which counts as not savable.
        return viewModel.canSaveState.value ?: false
    }

    override fun navigateBack() {
        super.navigateBack()
        // Cancels only a load that is still running and ends its long run; a finished load has
        // already ended it and cleared the job.
        loadTagsJob?.let {
            it.cancel()
            mainViewModel.endLongRun()
        }
        loadTagsJob = null
    }

    private fun loadTags() {
        // Load the tags in background, then set up the listeners on the main thread
        mainViewModel.beginLongRun()
        // GlobalScope is not tied to the fragment lifecycle, so the job must be cancelled
        // explicitly in navigateBack.
        loadTagsJob = GlobalScope.launch {
            val totalMedia = mediaList.size
            var count = 0
            for (media in mediaList) {
                count++
                // Show progress as count/total
                val progress = "$count/$totalMedia"
                // Progress is posted from separate main-thread launches without waiting, so
                // loading never blocks on the UI; with three media the messages are "1/3", "2/3"
                // and "3/3".
                GlobalScope.launch(Dispatchers.Main) {
                    mainViewModel.postMessage(progress)
                }
                // Load the tags of the media
                viewModel.getOrLoadTags(media)
            }
            withContext(Dispatchers.Main) {
                // Reset message to empty, clears progress message
                mainViewModel.postMessage("")
                imageCarousel.onMediaClickedListener = { media ->
                    val isSelected = viewModel.toggleSelection(media)
                    imageCarousel.setHighlighted(media, isSelected)
                    updateFields()
                }
                // A long click can change the selection of many items at once, so every item is
                // highlighted again; returning true consumes the long click.
                imageCarousel.onMediaLongClickedListener = { media ->
                    viewModel.updateSelection(media, mediaList)
                    for (item in mediaList) {
                        imageCarousel.setHighlighted(item, viewModel.isSelected(item))
                    }
                    updateFields()
                    true
                }
                title.onTextChangeListener = { value ->
                    viewModel.applyDescription(value)
                    refreshCarousel()
                }
                subject.onTextChangeListener = { value ->
                    viewModel.applySubject(value)
                    refreshCarousel()
                }
                keywords.onTextChangeListener = { value ->
                    viewModel.applyKeywords(value)
                    refreshCarousel()
                }
                comment.onTextChangeListener = { value ->
                    viewModel.applyComment(value)
                    refreshCarousel()
                }
                rating.setOnRatingChangeListener { value ->
                    viewModel.applyRating(if (value < 0) null else value.toString())
                    refreshCarousel()
                }
                author.onTextChangeListener = { value ->
                    viewModel.applyAuthor(value)
                    refreshCarousel()
                }
                copyright.onTextChangeListener = { value ->
                    viewModel.applyCopyright(value)
                    refreshCarousel()
                }

                // Pre-populate all fields with tags values
                updateFields()

                // Runs on the main thread after the listeners are set, so the long run ends only
                // once the fields are ready.
                mainViewModel.endLongRun()
                loadTagsJob = null
            }
        }
    }

    private fun updateMediaMark(media: MediaBean) {
        // ResourcesCompat.ID_NULL removes the mark from media that have no tags.
        imageCarousel.setMark(
            media,
            if (viewModel.hasTags(media)) R.drawable.small_edited_mark else ResourcesCompat.ID_NULL
        )
    }

    /**
     * Field values come from the view model for the current selection, and all fields are disabled
     * when nothing is selected.
     */
    private fun updateFields() {
        title.setValues(viewModel.getDescriptionValues())
        subject.setValues(viewModel.getSubjectValues())
        keywords.setValues(viewModel.getKeywordValues())
        comment.setValues(viewModel.getCommentValues())
        rating.setValue(viewModel.getRating())
        author.setValues(viewModel.getAuthorValues())
        copyright.setValues(viewModel.getCopyrightValues())

        val enabled = viewModel.selectedMedia.isNotEmpty()
        title.isEnabled = enabled
        subject.isEnabled = enabled
        keywords.isEnabled = enabled
        comment.isEnabled = enabled
        rating.isEnabled = enabled
        author.isEnabled = enabled
        copyright.isEnabled = enabled
    }

    private fun refreshCarousel() {
        // Only selected media are re-marked because edits apply only to them; the flag then drives
        // canSaveObserver.
        for (media in viewModel.selectedMedia.values) {
            updateMediaMark(media)
        }
        // Update save menu
        viewModel.canSaveState.setFlag(viewModel.hasAnyTags())
    }

    override fun buildSaveResult(mediaList: List<MediaBean>, cancellation: ModelStatus): String? {
        // The cancellation status and mainViewModel are passed straight to the view model, which
        // produces the returned result string.
        return viewModel.saveMediaTags(mediaList, cancellation, mainViewModel)
    }

    /**
     * The list here is the saved media, so only their marks are refreshed before the fields are
     * filled again.
     */
    override fun onSaveSuccess(mediaList: List<MediaBean>) {
        // Update menu
        viewModel.canSaveState.setFlag(viewModel.hasAnyTags())
        // Update carousel
        mediaList.forEach { updateMediaMark(it) }
        // Update fields
        updateFields()
    }
}
