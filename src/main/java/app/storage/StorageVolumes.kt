/*
 * Builds a label-to-path map of storage volumes and answers which root a path falls under and
 * whether access is granted there. The instance is held through SingletonHolder. The map sits in
 * the companion's sorted TreeMap and is filled in init from StorageHack, after getStorageHack has
 * been called. Access checks turn a path into a document Uri and delegate to the permission
 * manager.
 */
package app.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.singleton.SingletonHolder
import app.storage.PermissionManagerKt.getPermissionManager
import app.storage.StorageHackKt.getStorageHack
import com.valsara.exifswissknife.R
import java.util.TreeMap

class StorageVolumes private constructor(private val context: Context) {

  companion object : SingletonHolder<StorageVolumes, Context>(::StorageVolumes) {
    /**
     * Keyed by display label, so iteration and findRootFor follow label order.
     */
    private val ROOTS = TreeMap<String, String>()
  }

  val primaryRoot: String
  val allowedRoots: Array<String>
  val rootCount: Int

  private val permissionManager by lazy { getPermissionManager(context) }

  init {
    getStorageHack(context)
    val resources = context.resources
    val volumes = StorageHack.uuids()
    // Counts every volume but one as a card. Example: three volumes give cardCount 2, labelled
    // RootCard plus 1 and RootCard plus 2.
    val cardCount = StorageHack.volumeCount() - 1

    var index = 1
    for (volume in volumes) {
      // A volume without a path throws here.
      val path = StorageHack.pathFor(volume)!!
      when {
        volume == "primary" -> ROOTS[resources.getString(R.string.RootPhone)] = path
        // Cards are numbered unless there is exactly one
        cardCount != 1 -> ROOTS[resources.getString(R.string.RootCard) + index++] = path
        else -> ROOTS[resources.getString(R.string.RootCard)] = path
      }
    }

    rootCount = ROOTS.size
    // Construction fails when no volume had the uuid primary.
    primaryRoot = ROOTS[resources.getString(R.string.RootPhone)]
        ?: throw IllegalStateException("No internal storage found")
    allowedRoots = ROOTS.filterKeys { it.startsWith(resources.getString(R.string.RootCard)) }
        .values
        .toTypedArray()
  }

  /**
   * Returns the first root, in label order, that is a string prefix of path, or null if none is.
   */
  fun findRootFor(path: String) = ROOTS.values.find {
    path.startsWith(it)
  }

  fun isInAllowedRoots(path: String): Boolean {
    return allowedRoots.any(path::startsWith)
  }

  fun isPrimaryPath(path: String): Boolean {
    return path.startsWith(primaryRoot)
  }

  fun hasWriteAccess(path: String): Boolean {
    val uri = DocumentUris.getDocumentUri(context, path)
    // A path with no document Uri counts as not writable.
    return uri != null && permissionManager.hasWritePermission(path, uri)
  }

  fun hasReadAccess(path: String): Boolean {
    val uri = DocumentUris.getDocumentUri(context, path)
    return uri != null && permissionManager.hasReadPermission(path, uri)
  }

  fun takePermission(treeUri: Uri, mode: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION): Boolean {
    return permissionManager.takePersistablePermission(treeUri, mode)
  }

}
