package app.media.model

import androidx.lifecycle.LiveData
import app.livedata.DistinctLiveData
import java.io.File
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaFolder(val path: String) {
    private var parent: MediaFolder? = null
    private val subfolders = ArrayList<MediaFolder>()
    private val medias = ArrayList<MediaBean>()
    val name = File(path).name
    val cover: MediaBean
        get() = if (medias.isNotEmpty()) medias[0] else subfolders[0].cover

    fun setParent(parent: MediaFolder?) {
        this.parent = parent
    }

    var selectedTotal = 0
        private set

    fun  getSubfolders(): ArrayList<MediaFolder> {
        return subfolders
    }

    fun getMedias(): ArrayList<MediaBean> {
        return medias
    }

    /**
     * Adds one here and in every ancestor, so selectedTotal counts media across the whole subtree.
     */
    private fun incrementSelection() {
        ++selectedTotal
        if (parent != null) parent!!.incrementSelection()
    }

    fun getParent(): MediaFolder? {
        return parent
    }

    fun getSelectionCount(): LiveData<Int> {
        return selectionCountLiveData
    }
    private val selectionCount = DistinctLiveData(0)
    private val selectionCountLiveData: LiveData<Int> = selectionCount
    val selectedMedias: List<MediaBean>
        get() = medias.filter { m: MediaBean ->
            m.isSelected
        }

    /**
     * The count must stay within [0, selectedTotal]. The value is stored before the check, so an
     * out-of-range value remains after the throw.
     */
    fun adjustSelectionCount(delta: Int) {

        selectionCount.value = selectionCount.value!! + delta
        if (selectionCount.value!! < 0 || selectedTotal < selectionCount.value!!) {
            throw IllegalArgumentException(
                "Bad selection count: " + selectionCount.value!! + " not in [0, " + selectedTotal + "]"
            )
        }
    }

    companion object {
        private val folders = TreeMap<String, MediaFolder>()

        suspend fun addMedia(media: MediaBean) {
            val parentPath: String = File(media.path).parent
                ?: return  // Don't accept paths without a parent
            var folder = folders[parentPath]
            if (folder != null) { // Folder exists; Just add the media item
                folder.getMedias().add(media)
                folder.incrementSelection()
            } else { // Crate a folder for the item
                folder = withContext(Dispatchers.IO) {
                    MediaFolder(parentPath)
                }

                folders[parentPath] = folder
                // Check to see whether it has an ancestor and connect it if so.
                var temp: File? = File(parentPath).parentFile
                // Links to the nearest registered ancestor, skipping unregistered directories
                // between them; e.g. with only /a registered, /a/b/c links to /a.
                lookForAncestor@ while (temp != null) { // Walk up the ancestors looking for a match
                    val key = temp.absolutePath
                    val ancestor = folders[key]
                    if (ancestor != null) { // A match was found.  Connect to the ancestor.
                        folder.setParent(ancestor)
                        ancestor.getSubfolders().add(folder)
                        break@lookForAncestor
                    }
                    temp = temp.parentFile
                }
                // Folders below it that came first (a path-sorted scan lists /a/b/x.jpg before
                // /a/y.jpg) are moved under it, with their totals.
                for (sub in folders.subMap("$parentPath/", "${parentPath}0").values) {
                    if (sub.parent == folder.parent) {
                        sub.parent?.getSubfolders()?.remove(sub)
                        sub.parent = folder
                        folder.getSubfolders().add(sub)
                        folder.selectedTotal += sub.selectedTotal
                    }
                }
                // Add the media item to the new folder
                folder.getMedias().add(media)
                folder.incrementSelection()
            }
        }

        fun getFolder(path: String): MediaFolder? {
            return folders[path]
        }

        val rootFolder: MediaFolder
            get() {
                val roots: MutableList<MediaFolder> = ArrayList()
                for (folder in folders.values) {
                    if (folder.getParent() == null) {
                        roots.add(folder)
                    }
                }
                if (roots.size == 1) {
                    return roots[0]
                } else { // Create a new temporary folder:
                    // The synthetic root is stored under "" as the roots' parent, and its total is
                    // the sum of the roots' totals, e.g. roots holding 3 and 5 give 8.
                    val temporaryRoot = MediaFolder("")
                    folders[""] = temporaryRoot
                    temporaryRoot.getSubfolders().addAll(roots)
                    var count = 0
                    for (root in roots) {
                        root.setParent(temporaryRoot)
                        count += root.selectedTotal
                    }
                    temporaryRoot.selectedTotal = count
                    return temporaryRoot
                }
            }

        fun clearFolders() {
            folders.clear()
        }
    }




}
