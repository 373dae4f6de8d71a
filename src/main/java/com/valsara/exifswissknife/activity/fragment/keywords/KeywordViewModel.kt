package com.valsara.exifswissknife.activity.fragment.keywords

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.livedata.BooleanLiveData
import app.media.model.MediaBean
import app.media.model.ValueHolder
import app.media.model.ValueHolderUtils
import app.model.ModelStatus
import app.model.AppModelKt.appModel
import com.valsara.exifswissknife.activity.main.MainViewModel
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

class KeywordViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /**
         * Maps every readable tag name to its group number, which addTag uses to pick the holder
         * field; the group lists below give the same split in precedence order.
         */
        val tagGroups = mapOf(
            "EXIF:ImageDescription" to 1,
            "XMP:Description" to 1,
            "EXIF:XPTitle" to 1,
            "XMP:Title" to 1,
            "IPTC:Caption-Abstract" to 1,
            "EXIF:XPSubject" to 2,
            "EXIF:XPKeywords" to 3,
            "IPTC:Keywords" to 3,
            "EXIF:XPComment" to 4,
            "XMP:Rating" to 5,
            "EXIF:Artist" to 6,
            "XMP:Creator" to 6,
            "IPTC:By-line" to 6,
            "EXIF:XPAuthor" to 6,
            "EXIF:Copyright" to 7,
            "IPTC:CopyrightNotice" to 7
        )
        
        /**
         * Within each group list an earlier tag wins over a later one when a file carries several
         * (see assignTag), and the first entry is the tag a newly created value is recorded under.
         */
        val descriptionTags = listOf("EXIF:ImageDescription", "XMP:Description", "EXIF:XPTitle",  "XMP:Title", "IPTC:Caption-Abstract")
        val subjectTags = listOf("EXIF:XPSubject")
        val keywordTags = listOf("EXIF:XPKeywords", "IPTC:Keywords")
        val commentTags = listOf("EXIF:XPComment")
        val ratingTags = listOf("XMP:Rating")
        val authorTags = listOf("EXIF:Artist", "XMP:Creator", "IPTC:By-line", "EXIF:XPAuthor")
        val copyrightTags = listOf("EXIF:Copyright", "IPTC:CopyrightNotice")
        /**
         * Full set requested from readTags; it is the seven group lists joined in group order.
         */
        val allTags = listOf("EXIF:ImageDescription", "XMP:Description", "EXIF:XPTitle",  "XMP:Title", "IPTC:Caption-Abstract",
            "EXIF:XPSubject", "EXIF:XPKeywords", "IPTC:Keywords", "EXIF:XPComment", "XMP:Rating",
            "EXIF:Artist", "XMP:Creator", "IPTC:By-line", "EXIF:XPAuthor", "EXIF:Copyright", "IPTC:CopyrightNotice")
    }

    /**
     * Per-file state: for each group, a ValueHolder with the value read from the file and any
     * pending edit, plus the name of the tag that value came from.
     */
    class TagHolder {

        private var description : ValueHolder<String>? = null
        /**
         * Each *Value field holds the name of the tag the paired ValueHolder was taken from, not
         * the text itself; assignTag compares against it.
         */
        private var descriptionValue: String? = null
        private var subject : ValueHolder<String>? = null
        private var subjectValue: String? = null
        private var keywords : ValueHolder<String>? = null
        private var keywordsValue: String? = null
        private var comment : ValueHolder<String>? = null
        private var commentValue: String? = null
        private var rating : ValueHolder<String>? = null
        private var ratingValue: String? = null
        private var author : ValueHolder<String>? = null
        private var authorValue: String? = null
        private var copyright : ValueHolder<String>? = null
        private var copyrightValue: String? = null

        /**
         * Only groups with a pending change contribute, and the new value (second) is written to
         * every tag of the group, not only the one it was read from, so an edited author goes to
         * all four author tags.
         */
        private fun putTagValue(tagNames: List<String>, args: TreeMap<String, String>, holder: ValueHolder<String>?) {
            if (holder != null && ValueHolderUtils.hasPendingChange(holder)) {
                holder.second?.also { value ->
                    tagNames.forEach { args[it] = value }
                }
            }
        }

        /**
         * The first tag seen for a group is stored as is; a later one replaces it only if it
         * appears earlier in tagNames than the stored tag. Example: XMP:Title is read first, then
         * EXIF:ImageDescription arrives; the loop reaches EXIF:ImageDescription before XMP:Title
         * and replaces the value. A repeat of the stored tag hits the first branch, so the first
         * value read is kept.
         */
        private fun assignTag(tagNames: List<String>, tagGroupName: String, tagValue: String, holder: KMutableProperty0<ValueHolder<String>?>, valueName: KMutableProperty0<String?>) {
            if (holder.get() == null) {
                holder.set(ValueHolder(tagValue))
                valueName.set(tagGroupName)
            } else {
                // Non-null here, since the holder and its tag name are set together here and in
                // the text setters.
                val valueTag = valueName.get()!!
                for ( tagName in tagNames) {
                    if (tagName == valueTag)  // the current tag takes precedence, keep it
                        break
                    if (tagName == tagGroupName) {  // the new tag takes precedence over the current one
                        holder.set(ValueHolder(tagValue))
                        valueName.set(tagName)
                        break
                    }
                }
            }
        }

        fun addTag(tagGroupName: String, tagValue: String) {
            // Empty values are dropped, so an empty tag never displaces a lower-precedence tag
            // that has content.
            if ( tagValue.isEmpty())
                return
            // Tag names not in tagGroups are ignored.
            tagGroups[tagGroupName]?.also {
                when (it) {
                    1 -> assignTag(descriptionTags, tagGroupName, tagValue, ::description, ::descriptionValue)
                    2 -> assignTag(subjectTags, tagGroupName, tagValue, ::subject, ::subjectValue)
                    3 -> assignTag(keywordTags, tagGroupName, tagValue, ::keywords, ::keywordsValue)
                    4 -> assignTag(commentTags, tagGroupName, tagValue, ::comment, ::commentValue)
                    5 -> assignTag(ratingTags, tagGroupName, tagValue, ::rating, ::ratingValue)
                    6 -> assignTag(authorTags, tagGroupName, tagValue, ::author, ::authorValue)
                    7 -> assignTag(copyrightTags, tagGroupName, tagValue, ::copyright, ::copyrightValue)
                }
            }
        }

        /**
         * The getter returns "" rather than null when nothing was read. In the setter, when no tag
         * was read, a null or empty value leaves the group untouched; otherwise a holder with a
         * null original is created and attributed to the group's first tag, and the new text is
         * stored as its pending value. The other *Text properties follow the same pattern.
         */
        var authorText: String?
            get() = author ?. value ?: ""
            set(s) {
                if ( author == null) {
                    if (s.isNullOrEmpty())
                        return
                    author = ValueHolder<String>(null)
                    authorValue = authorTags[0]
                }
                author!!.second = s
            }
        var commentText: String?
            get() = comment ?. value ?: ""
            set(s) {
                if ( comment == null) {
                    if (s.isNullOrEmpty())
                        return
                    comment = ValueHolder<String>(null)
                    commentValue = commentTags[0]
                }
                comment!!.second = s
            }
        var copyrightText: String?
            get() = copyright ?. value ?: ""
            set(s) {
                if ( copyright == null) {
                    if (s.isNullOrEmpty())
                        return
                    copyright = ValueHolder<String>(null)
                    copyrightValue = copyrightTags[0]
                }
                copyright!!.second = s
            }
        var keywordsText: String?
            get() = keywords ?. value ?: ""
            set(s) {
                if ( keywords == null) {
                    if (s.isNullOrEmpty())
                        return
                    keywords = ValueHolder<String>(null)
                    keywordsValue = keywordTags[0]
                }
                keywords!!.second = s
            }
        var ratingText: String?
            get() = rating ?. value ?: ""
            set(s) {
                if ( rating == null) {
                    if (s.isNullOrEmpty())
                        return
                    rating = ValueHolder<String>(null)
                    ratingValue = ratingTags[0]
                }
                rating!!.second = s
            }
        var subjectText: String?
            get() = subject ?. value ?: ""
            set(s) {
                if ( subject == null) {
                    if (s.isNullOrEmpty())
                        return
                    subject = ValueHolder<String>(null)
                    subjectValue = subjectTags[0]
                }
                subject!!.second = s
            }
        var descriptionText: String?
            get() = description ?. value ?: ""
            set(s) {
                if ( description == null) {
                    if (s.isNullOrEmpty())
                        return
                    description = ValueHolder<String>(null)
                    descriptionValue = descriptionTags[0]
                }
                description!!.second = s
            }
        // Accessors for the property references of this holder (the *Property classes)
        fun updateDescription(s: String?) { descriptionText = s }
        fun updateSubject(s: String?) { subjectText = s }
        fun updateKeywords(s: String?) { keywordsText = s }
        fun updateComment(s: String?) { commentText = s }
        fun updateRating(s: String?) { ratingText = s }
        fun updateAuthor(s: String?) { authorText = s }
        fun updateCopyright(s: String?) { copyrightText = s }

        /**
         * Static read and write access to the private fields of a given holder, one getter and
         * setter pair per field.
         */
        companion object {
            @JvmStatic fun getDescription(h: TagHolder) = h.description
            @JvmStatic fun setDescription(h: TagHolder, v: ValueHolder<String>?) { h.description = v }
            @JvmStatic fun getDescriptionValue(h: TagHolder) = h.descriptionValue
            @JvmStatic fun setDescriptionValue(h: TagHolder, v: String?) { h.descriptionValue = v }
            @JvmStatic fun getSubject(h: TagHolder) = h.subject
            @JvmStatic fun setSubject(h: TagHolder, v: ValueHolder<String>?) { h.subject = v }
            @JvmStatic fun getSubjectValue(h: TagHolder) = h.subjectValue
            @JvmStatic fun setSubjectValue(h: TagHolder, v: String?) { h.subjectValue = v }
            @JvmStatic fun getKeywords(h: TagHolder) = h.keywords
            @JvmStatic fun setKeywords(h: TagHolder, v: ValueHolder<String>?) { h.keywords = v }
            @JvmStatic fun getKeywordsValue(h: TagHolder) = h.keywordsValue
            @JvmStatic fun setKeywordsValue(h: TagHolder, v: String?) { h.keywordsValue = v }
            @JvmStatic fun getComment(h: TagHolder) = h.comment
            @JvmStatic fun setComment(h: TagHolder, v: ValueHolder<String>?) { h.comment = v }
            @JvmStatic fun getCommentValue(h: TagHolder) = h.commentValue
            @JvmStatic fun setCommentValue(h: TagHolder, v: String?) { h.commentValue = v }
            @JvmStatic fun getRating(h: TagHolder) = h.rating
            @JvmStatic fun setRating(h: TagHolder, v: ValueHolder<String>?) { h.rating = v }
            @JvmStatic fun getRatingValue(h: TagHolder) = h.ratingValue
            @JvmStatic fun setRatingValue(h: TagHolder, v: String?) { h.ratingValue = v }
            @JvmStatic fun getAuthor(h: TagHolder) = h.author
            @JvmStatic fun setAuthor(h: TagHolder, v: ValueHolder<String>?) { h.author = v }
            @JvmStatic fun getAuthorValue(h: TagHolder) = h.authorValue
            @JvmStatic fun setAuthorValue(h: TagHolder, v: String?) { h.authorValue = v }
            @JvmStatic fun getCopyright(h: TagHolder) = h.copyright
            @JvmStatic fun setCopyright(h: TagHolder, v: ValueHolder<String>?) { h.copyright = v }
            @JvmStatic fun getCopyrightValue(h: TagHolder) = h.copyrightValue
            @JvmStatic fun setCopyrightValue(h: TagHolder, v: String?) { h.copyrightValue = v }
        }

        /**
         * True when at least one of the seven groups has a pending change according to
         * ValueHolderUtils; null holders are passed to it as they are.
         */
        fun hasValue() = (ValueHolderUtils.hasPendingChange(description) || ValueHolderUtils.hasPendingChange(subject) || ValueHolderUtils.hasPendingChange(keywords)
                || ValueHolderUtils.hasPendingChange(comment) || ValueHolderUtils.hasPendingChange(rating) || ValueHolderUtils.hasPendingChange(author) || ValueHolderUtils.hasPendingChange(copyright))

        /**
         * Commits every non-null holder; saveMediaTags calls this only after a successful write,
         * so the written values become the new baseline.
         */
        fun saveAll() {
            description?.commit()
            subject?.commit()
            keywords?.commit()
            comment?.commit()
            rating?.commit()
            author?.commit()
            copyright?.commit()
        }

        /** Add all changed Values to args */
        fun collectArgs(args:TreeMap<String, String>) {
            // The group tag lists do not overlap, so no group overwrites an entry put by another.
            putTagValue(descriptionTags, args, description)
            putTagValue(subjectTags, args, subject)
            putTagValue(keywordTags, args, keywords)
            putTagValue(commentTags, args, comment)
            putTagValue(ratingTags, args, rating)
            putTagValue(authorTags, args, author)
            putTagValue(copyrightTags, args, copyright)
        }

    }

    /**
     * Selection keyed by media path, so each file is held at most once.
     */
    val selectedMedia = TreeMap<String, MediaBean>()
    private val mediaTags = TreeMap<String, TagHolder>()  // filled by load values

    fun hasAnyTags() = mediaTags.values.any { it.hasValue() }
    /**
     * False for files whose tags were never loaded or could not be read.
     */
    fun hasTags(media: MediaBean) = mediaTags[media.path]?.hasValue() ?: false
    fun isSelected(bean: MediaBean) = selectedMedia[bean.path] != null

    /**
     * Sets the property on the cached holder of each selected file; selected files with no entry
     * in mediaTags are skipped silently.
     */
    private fun applyToTags(value: String?, field: KMutableProperty1<TagHolder, String?>) {
        selectedMedia.values.forEach { bean ->
            mediaTags[bean.path]?.also {
                field.set(it, value)
            }
        }
    }

    /**
     * One entry per selected file that has a cached holder, in path order; the *Text getters fall
     * back to "", so the !! does not trip for them.
     */
    private fun collectTagValues(field: KProperty1<TagHolder, String?>): List<String> {
        return selectedMedia.values.mapNotNull { bean ->
            mediaTags[bean.path]?.let { field.get(it)!! }
        }
    }

    fun applyAuthor(value: String?) = applyToTags(value, TagHolder::authorText)
    fun applyComment(value: String?) = applyToTags(value, TagHolder::commentText)
    fun applyCopyright(value: String?) = applyToTags(value, TagHolder::copyrightText)
    fun applyKeywords(value: String?) = applyToTags(value, TagHolder::keywordsText)
    fun applyRating(value: String?) = applyToTags(value, TagHolder::ratingText)
    fun applySubject(value: String?) = applyToTags(value, TagHolder::subjectText)
    fun applyDescription(value: String?) = applyToTags(value, TagHolder::descriptionText)

    fun getAuthorValues() = collectTagValues(TagHolder::authorText)
    fun getCommentValues() = collectTagValues(TagHolder::commentText)
    fun getCopyrightValues() = collectTagValues(TagHolder::copyrightText)
    fun getKeywordValues() = collectTagValues(TagHolder::keywordsText)
    fun getSubjectValues() = collectTagValues(TagHolder::subjectText)
    fun getDescriptionValues() = collectTagValues(TagHolder::descriptionText)
    /**
     * Each value is parsed and clamped to 0..5, and non-numbers count as 0. The fold keeps the
     * first rating and returns -1 from getRating as soon as two differ; for an empty selection the
     * fold leaves -1, which the let turns into 0. Examples: ["3","3"] gives 3, ["3","4"] gives -1,
     * ["7"] gives 5, ["-2"] or ["x"] gives 0.
     */
    fun getRating(): Int = collectTagValues(TagHolder::ratingText).map {
        try {
            val rating = it.toInt()
            (if ( rating < 0) 0 else rating).takeIf { it <= 5 } ?: 5
        } catch (e: Exception) {
            0
        }
    }.fold(-1) { acc, rating -> if(acc < 0) rating else if (acc == rating) rating else return -1; }.let {
        if ( it < 0) 0 else it
    }

    /**
     * setValue is routed through setFlag, and super.setFlag runs only when the flag differs from
     * getFlag(), so setting the same state twice does nothing.
     */
    val canSaveState = object : BooleanLiveData() {
        override fun setValue(value: Boolean) {
            setFlag(value)
        }
        override fun setFlag(flag: Boolean) {
            if ( flag != getFlag())
                super.setFlag(flag)
        }
    }

    /**
     * Returns the cached holder when present. Otherwise reads allTags for the file with asDecimal
     * = true and caches the result only when readTags returns non-null; on null an empty holder is
     * returned uncached, so a later call reads again, and apply* and saveMediaTags never see that
     * holder.
     */
    fun getOrLoadTags(media: MediaBean): TagHolder {
        mediaTags[media.path]?.let { return it }
        val tags = TagHolder()
        appModel(getApplication<Application>()).readTags(media.path, allTags, asDecimal = true)
               ?.let { values ->
            values.entries.forEach {
                // Keys are cut to their first and last colon-separated parts so they match
                // tagGroups, e.g. "A:B:C" becomes "A:C"; a key without a colon becomes "A:A".
                it.key.split(":").let { split ->
                    tags.addTag(split[0] + ":" + split[split.size-1], it.value)
                }
            }
            // only cache tags that could be read
            mediaTags[media.path] = tags
        }
        return tags
    }

    /** Add media to the selection without replacing it */
    fun selectMedia(mediaList: List<MediaBean>) {
        // A bean whose path is already selected replaces the stored one.
        mediaList.forEach { media -> selectedMedia[media.path] = media }
    }

    /** Extend the selection with mediaList if bean is selected, otherwise clear the selection */
    fun updateSelection(bean: MediaBean, mediaList:List<MediaBean>) {
        // Selection is checked by path; if the bean is not selected, the whole selection is
        // cleared, including other selected files.
        if (selectedMedia[bean.path] != null) {
            selectMedia(mediaList)
        } else {
            selectedMedia.clear()
        }
    }

    /**
     * Keeps the files whose cached holder has a pending change; the selection itself is not
     * consulted.
     */
    fun filterSelectedWithTags(mediaList:List<MediaBean>) = mediaList.filter { hasTags(it) }

    /**
     * Returns true when the bean ends up selected, false when it was removed.
     */
    fun toggleSelection(bean: MediaBean) = (if ( selectedMedia[bean.path] == null) {
        selectedMedia[bean.path] = bean
        true
    } else {
        selectedMedia.remove(bean.path)
        false
    })

    /**
     * Walks medias in order and stops before the next file once cancellation.isReady is true. Only
     * files with a cached holder that has pending changes are written. writeTags reports failures
     * into failed, and the method returns null when that stays empty, otherwise its text.
     */
    fun saveMediaTags(medias: List<MediaBean>, cancellation: ModelStatus, mainViewModel: MainViewModel): String? {
        val failed = StringBuilder()
        val totalCount = medias.size
        var curCount = 0
        val cmds = TreeMap<String, String>()
        for (media in medias) {
            if ( cancellation.isReady)
                break
            ++curCount
            // Captured per iteration so each launched coroutine posts its own count, e.g. "3/10".
            // The count includes files that are skipped.
            val progress = "$curCount/$totalCount"
            // Posted on the main dispatcher without waiting, so a message may arrive after the
            // loop has moved on.
            GlobalScope.launch (Dispatchers.Main) {
                mainViewModel.postMessage(progress)
            }
            mediaTags[media.path] ?. also { tags ->
                if ( tags.hasValue()) {
                    // One map is reused across files, so it is cleared first; otherwise tags from
                    // the previous file would be written again.
                    cmds.clear()
                    tags.collectArgs(cmds)
                    appModel(getApplication<Application>()).writeTags(media, cmds, failed)
                        .also { if ( it) {  // if successful update commit changes
                            // Committing only after writeTags reports success leaves a failed
                            // file's edits pending, so a later save tries them again.
                            tags.saveAll()
                        }
                    }
                }
            }
        }
        return failed.let { if ( it.isEmpty()) null else it.toString() }
    }

}
