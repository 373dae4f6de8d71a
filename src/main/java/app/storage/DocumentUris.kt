package app.storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/**
 * The document URIs of the external storage provider for file paths: a folder's tree
 * ("content://com.android.externalstorage.documents/tree/primary%3ADCIM") and a document in a
 * tree (".../tree/primary%3ADCIM/document/primary%3ADCIM%2Fa.jpg"), whose ids are the volume id,
 * a colon and the path in the volume.
 */
object DocumentUris {
    private const val AUTHORITY = "com.android.externalstorage.documents"

    private fun documentId(path: String): String {
        for (uuid in StorageHack.uuids()) {
            val root = StorageHack.pathFor(uuid)!!
            if (path == root || path.startsWith("$root/")) return uuid + ":" + path.substring(root.length).trimStart('/')
        }
        throw IllegalArgumentException("$path is on no storage volume")
    }

    fun getTreeUri(path: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId(path))

    /** The document of [path] in the tree of [treeUri] (or of the tree of a document URI). */
    fun toSingleUri(path: String, treeUri: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId(path))

    fun isTreeUri(uri: Uri) = uri.pathSegments.size == 2 && uri.pathSegments[0] == "tree"

    fun isSingleUri(uri: Uri) = uri.pathSegments.let {
        it.size == 2 && it[0] == "document" || it.size == 4 && it[0] == "tree" && it[2] == "document"
    }

    /** The tree of a document URI. */
    fun getDocumentsTreeUri(uri: Uri): Uri =
        DocumentsContract.buildTreeDocumentUri(uri.authority, DocumentsContract.getTreeDocumentId(uri))

    /** The folder or file path of a tree or document URI. */
    fun getRootPath(uri: Uri): String {
        val id = if (isTreeUri(uri)) DocumentsContract.getTreeDocumentId(uri) else DocumentsContract.getDocumentId(uri)
        val volume = StorageHack.pathFor(id.substringBefore(':'))
        val relative = id.substringAfter(':')
        return if (relative.isEmpty()) "$volume" else "$volume/$relative"
    }

    /** The folder tree granted for good (by the folder picker) that holds [path], or null. */
    fun getDocumentUri(context: Context, path: String): Uri? =
        context.contentResolver.persistedUriPermissions.map { it.uri }.firstOrNull {
            isTreeUri(it) && it.authority == AUTHORITY && getRootPath(it).let { root -> path == root || path.startsWith("$root/") }
        }
}
