/*
 * Wraps an androidx DocumentFile with its Context so storage code can find, create and open
 * documents by uri, and can map plain java.io.File paths onto persisted tree permissions. The
 * Factory builds instances from single uris, tree uris or absolute paths. The path-based builders
 * find a writable persisted tree whose root path starts the file path, then step down one path
 * segment at a time. Equality, hashing and ordering all go by the document uri, and directory
 * status is read once lazily and reused by createDirectory.
 */
package app.storage

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import app.storage.DocumentManagerKt.getDocumentManager
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * Two wrappers around different DocumentFile objects for the same uri count as equal and sort
 * together.
 */
class CachedDocumentFile(
    val documentFile: DocumentFile,
    private val context: Context
) : Comparable<CachedDocumentFile> {

    companion object Factory {
        /**
         * Gives null when DocumentFile.fromSingleUri gives null; the inner return leaves the
         * function directly with the new wrapper.
         */
        fun fromSingleUri(context: Context, singleUri: Uri): CachedDocumentFile? {
            return DocumentFile.fromSingleUri(context, singleUri)?.let {
                return CachedDocumentFile(it, context)
            }
        }

        fun fromTreeUri(context: Context, treeUri: Uri): CachedDocumentFile? {
            return DocumentFile.fromTreeUri(context, treeUri)?.let {
                return CachedDocumentFile(it, context)
            }
        }

        /**
         * Takes the first persisted permission that is writable and whose root path is a prefix of
         * the file's absolute path; gives null if none matches or the tree cannot be opened.
         */
        fun fromFile(context: Context, file: File): CachedDocumentFile? {
            val filePath = file.absolutePath

            val uriPermission = context.contentResolver.persistedUriPermissions.find { uriPermission ->
                uriPermission.isWritePermission && filePath.startsWith(DocumentUris.getRootPath(uriPermission.uri))
            } ?: return null

            var documentFile = getDocumentManager(context).fromTreeUri(uriPermission.uri) ?: return null
            // The tree root itself has no path below it.
            if (filePath == DocumentUris.getRootPath(uriPermission.uri)) return documentFile

            // e.g. "Madokamagica/empty.txt"
            var relativePathWithoutRoot = filePath.substring(DocumentUris.getRootPath(uriPermission.uri).length + 1)

            // Each pass cuts the first segment off the remaining path, so "a/b/c" makes "a", then
            // "b", then "c", each under the one before. The +1 above skips the slash after the
            // root.
            while(true) {
                val firstIndexOfSlash = relativePathWithoutRoot.indexOfFirst { ch -> ch == '/' }
                if(firstIndexOfSlash == -1) {
                    // By this time, only the last name remains ("empty.txt").
                    documentFile = documentFile.createDirectory(relativePathWithoutRoot) ?: return null
                    return documentFile
                }

                val folderName = relativePathWithoutRoot.substring(0, firstIndexOfSlash)
                // Any segment that cannot be made ends the walk with null.
                documentFile = documentFile.createDirectory(folderName) ?: return null

                relativePathWithoutRoot = relativePathWithoutRoot.substring(firstIndexOfSlash + 1)
            }
        }

        /**
         * Does the same root lookup and walk as fromFile, but reuses an existing folder through
         * findChild when createDirectory gives null, and makes the last segment as a file with
         * createChild.
         */
        fun fromFileWithMimeType(context: Context, file: File, mimeType: String?): CachedDocumentFile? {
            val filePath = file.absolutePath

            val uriPermission = context.contentResolver.persistedUriPermissions.find { uriPermission ->
                uriPermission.isWritePermission && filePath.startsWith(DocumentUris.getRootPath(uriPermission.uri))
            } ?: return null

            var documentFile = getDocumentManager(context).fromTreeUri(uriPermission.uri) ?: return null
            // The tree root itself has no path below it.
            if (filePath == DocumentUris.getRootPath(uriPermission.uri)) return documentFile

            // e.g. "Madokamagica/empty.txt"
            var relativePathWithoutRoot = filePath.substring(DocumentUris.getRootPath(uriPermission.uri).length + 1)

            while(true) {
                val firstIndexOfSlash = relativePathWithoutRoot.indexOfFirst { ch -> ch == '/' }
                if(firstIndexOfSlash == -1) {
                    // By this time, at most a file name remains ("empty.txt").
                    val actualMimeType = mimeType ?:
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(relativePathWithoutRoot)) ?:
                        "*/*"

                    documentFile = documentFile.createChild(actualMimeType, relativePathWithoutRoot) ?: return null
                    return documentFile
                }

                val folderName = relativePathWithoutRoot.substring(0, firstIndexOfSlash)
                documentFile = documentFile.createDirectory(folderName) ?: (documentFile.findChild(folderName) ?: return null)

                relativePathWithoutRoot = relativePathWithoutRoot.substring(firstIndexOfSlash + 1)
            }
        }
    }

    override fun compareTo(other: CachedDocumentFile): Int {
        // Uri.compareTo compares the string forms of the two uris.
        return documentFile.uri.compareTo(other.uri)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A subclass instance never equals a base instance, since the runtime classes must match.
        if (javaClass != other?.javaClass) return false

        other as CachedDocumentFile

        if (documentFile.uri != other.uri) return false

        return true
    }

    /**
     * Searches this document's children by display name through DocumentFile.findFile; gives null
     * when none match.
     */
    fun findChild(displayName: String): CachedDocumentFile? {
        return documentFile.findFile(displayName)?.let {
            CachedDocumentFile(it, context)
        }
    }

    fun createChild(mimeType: String, displayName: String): CachedDocumentFile? {
        return documentFile.createFile(mimeType, displayName)?.let {
            CachedDocumentFile(it, context)
        }
    }

    // Builds the child's document from its uri without asking the provider to create it;
    // the child is only returned if it can be written.
    fun createDirectory(displayName: String): CachedDocumentFile? {
        // The check uses the lazily cached directory flag, so a change on disk after the first
        // read is not seen here.
        if(!isDirectory) {
            return null
        }

        // The child path is this uri's root path, plus "/" if it is missing, plus the name; for
        // example, root "/storage/x" and name "a" give "/storage/x/a".
        val sb = StringBuilder(DocumentUris.getRootPath(uri))
        if(!sb.endsWith("/")) {
            sb.append("/")
        }
        val documentPath = sb.append(displayName).toString()

        val documentsTreeUri: Uri?
        val documentUri: Uri

        // The tree uri comes from this uri when it is a tree uri, from its tree part when it is a
        // single-document uri, and otherwise from a lookup of the built path.
        if(DocumentUris.isTreeUri(uri)) {
            documentsTreeUri = uri
        } else if(DocumentUris.isSingleUri(uri)) {
            documentsTreeUri = DocumentUris.getDocumentsTreeUri(uri)
        } else {
            documentsTreeUri = DocumentUris.getDocumentUri(context, documentPath)
        }

        if(documentsTreeUri == null) {
            return null
        }

        documentUri = DocumentUris.toSingleUri(documentPath, documentsTreeUri)

        // The child counts only if a single-document wrapper for its uri exists and reports that
        // it can be written.
        val potentialDocument = fromSingleUri(context, documentUri)

        if(potentialDocument != null) {
            if(!potentialDocument.canWrite()) {
                return null
            }
        } else {
            return null
        }

        // Opens TreeDocumentFile's constructor through reflection with isAccessible set, and
        // passes this document as parent, which gives a tree-backed document for the child uri.
        return CachedDocumentFile(
            Class.forName("androidx.documentfile.provider.TreeDocumentFile")
                .getDeclaredConstructor(DocumentFile::class.java, Context::class.java, Uri::class.java)
                .apply { isAccessible = true }.newInstance(documentFile, context, documentUri) as DocumentFile,
            context
        )
    }

    /**
     * Matches equals, which also uses only the uri.
     */
    override fun hashCode(): Int {
        return documentFile.uri.hashCode()
    }

    val isDirectory: Boolean
        get() = directory

    val uri: Uri
        get() = documentFile.uri

    fun canWrite() = documentFile.canWrite()

    @Throws(FileNotFoundException::class)
    fun openInputStream(): InputStream? {
        // Reads by uri through the ContentResolver and throws FileNotFoundException when the
        // provider cannot open the document.
        return context.contentResolver.openInputStream(uri)
    }

    fun openOutputStream(): OutputStream? {
        return context.contentResolver.openOutputStream(uri)
    }

    /**
     * Returns a new wrapper around the same DocumentFile, so lazily cached values such as the
     * directory flag are read again.
     */
    fun rename(newName: String): CachedDocumentFile {
        documentFile.renameTo(newName)
        return CachedDocumentFile(documentFile, context)
    }

    override fun toString(): String {
        return documentFile.toString()
    }

    /**
     * Each lazy value is fetched on first access and then kept for the life of this wrapper.
     */
    private val name: String? by lazy {
        documentFile.name
    }

    private val type: String? by lazy {
        documentFile.type
    }

    private val parent: CachedDocumentFile? by lazy {
        documentFile.parentFile?.let {
            CachedDocumentFile(
                it,
                context = context
            )
        }
    }

    /**
     * Backs isDirectory, so the provider is asked at most once per wrapper.
     */
    private val directory: Boolean by lazy {
        documentFile.isDirectory
    }

    private val writable: Boolean by lazy {
        documentFile.canWrite()
    }
}
