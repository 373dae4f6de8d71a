package com.valsara.exifswissknife.activity.fragment.exif

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.exiftool.MetadataTags
import app.exiftool.MetadataTags.TagInfo
import app.livedata.BooleanLiveData
import app.model.ModelStatus
import app.model.AppModelKt.appModel
import app.media.model.MediaBean
import app.media.model.ValueHolder
import app.media.model.ValueHolderUtils.hasPendingChange
import com.valsara.exifswissknife.activity.main.MainViewModel
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

typealias TypeTags = TreeMap<String, ValueHolder<String>>
typealias GroupTags = TreeMap<String, TypeTags>
typealias MediaTags = TreeMap<String, GroupTags>

/**
 * View model for exif data associated with the given media set.
 */
class ExifViewModel(app: Application) : AndroidViewModel(app) {
    private val mediaTags: MediaTags = TreeMap()
    val loadingState = object : BooleanLiveData() {
        override fun setValue(value: Boolean?) {
            // A null value makes this cast throw.
            setFlag(value as Boolean)
        }

        // only forwards actual changes of the flag
        override fun setFlag(value: Boolean) {
            if (value != flag) super.setFlag(value)
        }
    }

    lateinit var selectedMedia: MediaBean

    /**
     * Removes the writable tags of the given group from the given media file.
     * @param media The given media reference.
     * @param groupKey key of the group whose tags are removed.
     * @return error message or null of successful save
     */
    fun saveGroupTags(media: MediaBean, groupKey: String): String? {
        val groups = mediaTags[media.path] ?: return null
        val typeTags = groups[groupKey] ?: return null
        val group = groupKey.split(":")[0]
        val commands = TreeMap<String, String>()

        typeTags.keys.forEach { key ->
            val type = key.split(":")[1]
            val tag: TagInfo? = MetadataTags.tags["$group:$type"]
            // An empty value marks the tag for deletion; only writable tags are listed.
            if (tag!!.isWritable) commands["$groupKey:$type"] = ""
        }

        // special case - delete all matching group
        commands["$groupKey:All"] = ""
        val sb: StringBuilder = StringBuilder()

        if (appModel(getApplication()).writeTags(media, commands, sb)) {
            mediaTags.remove(media.path)
        }
        return if (sb.isEmpty()) null else sb.toString()
    }

    /**
     * Filters the media collection down to media with pending tag edits.
     * @param mediaList collection to filter by tags
     * @return filtered media list
     */
    fun filterWithTags(mediaList: List<MediaBean>): List<MediaBean> {
        return mediaList.filter { bean -> hasEdits(bean) }
    }

    /**
     * Checks if any media has edited tags to save.
     */
    fun hasAnyEdits(): Boolean {
        mediaTags.values.forEach {
            it.values.forEach { typeTags ->
                typeTags.values.forEach { value ->
                    if (hasPendingChange(value)) return true
                }
            }
        }
        return false
    }

    /**
     * Checks whether the selected media has been set.
     * @return true if selected media is setup.
     */
    fun hasSelectedMedia(): Boolean {
        return ::selectedMedia.isInitialized
    }

    /**
     * Returns exif tag data for the given media file.
     * @param media media to fetch the tags from.
     * @return collection of exif data.
     */
    fun readTags(media: MediaBean): GroupTags {
        // Cached tags keep their pending edits, which a fresh read would lose.
        mediaTags[media.path]?.let { return it } // quick lookup

        val tags = GroupTags()
        val allTags = appModel(getApplication()).readTags(
            media.path,
            listOf(),
            asDecimal = false
        )

        allTags?.let { entries ->
            entries.forEach { (key, value) ->
                if (value != "" && !value.contains("undef", ignoreCase = true)) {
                    // Keys have the form "G:N" or "G:T:N"; for "G:T:N" grp is "G", type is "T" and
                    // the tag is "N".
                    val split = key.split(":")
                    val grp = split[0]
                    val type = if (split.size == 2) null else split[1]
                    val tag = if (split.size == 2) split[1] else split[2]

                    // found valid tag
                    MetadataTags.tags["$grp:$tag"]?.let {
                        // The type stays in the group key, so "G:T:N" is stored under "G:T" with
                        // entry key "G:N".
                        val groupKey = grp + if (type == null) "" else ":$type"
                        val typeTags = tags.getOrPut(groupKey) { TypeTags() }
                        typeTags["$grp:$tag"] = ValueHolder(value)
                    }
                }
            }
            // Only a non-null read result is cached, so a failed read is tried again on the next
            // call.
            mediaTags[media.path] = tags
        }
        return tags
    }

    /**
     * Checks if given media has edited tags to save.
     * @param media The given media reference
     */
    fun hasEdits(media: MediaBean): Boolean {
        // Media that was never read has no cache entry and counts as unedited.
        return mediaTags[media.path]?.let {
            it.values.forEach { typeTags ->
                typeTags.values.forEach { value ->
                    if (hasPendingChange(value)) return true
                }
            }
            false
        } ?: false
    }

    /**
     * Saves stored tag changes to media content.
     * @param mediaList collection of media to save changed tags.
     * @param cancellation current state - ready means user cancelled
     * @param mainViewModel receives the save progress
     * @return error message or null of successful save
     */
    fun saveMediaTags(
        mediaList: List<MediaBean>,
        cancellation: ModelStatus,
        mainViewModel: MainViewModel
    ): String? {
        val sb = StringBuilder()
        var current = 0
        val total = mediaList.size

        for (media in mediaList) {
            // Cancellation is checked only between items, so a started write always finishes.
            if (cancellation.isReady) break
            current++
            val progress = "$current/$total"
            GlobalScope.launch(Dispatchers.Main) { mainViewModel.postMessage(progress) }

            mediaTags[media.path]?.let { existingTags ->
                val commands = TreeMap<String, String>()

                existingTags.forEach { entry ->
                    val groupKey = entry.key
                    entry.value.forEach { e ->
                        val tagKey = e.key
                        val holder = e.value
                        if (hasPendingChange(holder)) {
                            val tag = tagKey.split(":")[1]
                            // Group key "G:T" plus entry key "G:N" gives the command key "G:T:N".
                            commands["$groupKey:$tag"] = holder.second!!
                        }
                    }
                }

                // Media without pending changes are never written and keep their cached edits.
                if (commands.isNotEmpty()
                    && appModel(getApplication()).writeTags(media, commands, sb)
                ) {
                    // Dropping the cache after a successful write makes the next readTags reload
                    // from the file.
                    mediaTags.remove(media.path)
                }
            }
        }

        return if (sb.isEmpty()) null else sb.toString()
    }
}
