/*
 * Wraps a java.io.File with stream opening and renaming that try plain file access first. When
 * that fails, they fall back to the document framework through DocumentManager and
 * CachedDocumentFile. A Context is needed only to reach those process-wide helpers.
 */
package app.storage;

import android.content.Context;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageFile {
    private final File file;
    /**
     * Lazy holder for the parent. Its value is null when the file has no parent, such as the bare
     * name "a.txt".
     */
    private final Lazy<StorageFile> parent;

    public StorageFile(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
        // LazyKt.lazy without a mode uses synchronized initialization, so the parent is computed
        // at most once even across threads.
        this.parent = LazyKt.lazy(new Function0<StorageFile>() {
            @Override // kotlin.jvm.functions.Function0
            public final StorageFile invoke() {
                File parent = StorageFile.this.getFile().getParentFile();
                if (parent != null) {
                    return new StorageFile(parent);
                }
                return null;
            }
        });
    }

    public StorageFile(String path) {
        this(new File(path));
    }

    public final File getFile() {
        return this.file;
    }

    public final boolean exists() {
        return this.file.exists();
    }

    /** Opens the file directly, falling back to its document URI when direct access fails. */
    public final InputStream openInputStream(Context context) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(context, "context");
        InputStream inputStream = null;
        try {
            // Any failure to open the file directly, such as a permission denial, is swallowed so
            // the document route is tried.
            inputStream = new FileInputStream(this.file.getAbsolutePath());
        } catch (Exception e) {
        }
        if (inputStream != null) {
            return inputStream;
        }
        // When no document maps to the absolute path, null is returned instead of throwing.
        DocumentManager documentManager = DocumentManagerKt.getDocumentManager(context);
        String absolutePath = this.file.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(absolutePath, "file.absolutePath");
        CachedDocumentFile documentFile = documentManager.fromPath(absolutePath);
        if (documentFile != null) {
            return documentFile.openInputStream();
        }
        return null;
    }

    public final OutputStream openOutputStream(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        OutputStream outputStream = null;
        try {
            // FileOutputStream creates or truncates the file. Any failure here falls through to
            // the document route.
            outputStream = new FileOutputStream(this.file.getAbsolutePath());
        } catch (Exception e) {
        }
        if (outputStream != null) {
            return outputStream;
        }
        DocumentManager documentManager = DocumentManagerKt.getDocumentManager(context);
        String absolutePath = this.file.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(absolutePath, "file.absolutePath");
        CachedDocumentFile documentFile = documentManager.fromPath(absolutePath);
        if (documentFile != null) {
            // A document that exists but is not writable is re-resolved from the File with no MIME
            // type, and that result's stream is returned. When no document exists for the path at
            // all, null is returned without this second attempt.
            if (documentFile.canWrite()) {
                return documentFile.openOutputStream();
            }
            CachedDocumentFile newDocumentFile = CachedDocumentFile.Factory.fromFileWithMimeType(context, this.file, null);
            if (newDocumentFile != null) {
                return newDocumentFile.openOutputStream();
            }
            return null;
        }
        return null;
    }

    public final boolean renameTo(Context context, String newName) {
        boolean renamed;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(newName, "newName");
        // The new name is resolved in the same folder. For a bare name the parent is null, so it
        // resolves against the working directory.
        File newFile = new File(this.file.getParentFile(), newName);
        // renameTo's result alone is not enough; the new file must also be visible.
        boolean result = this.file.renameTo(newFile) && newFile.exists();
        if (!result) {
            // The fallback renames through the document framework and ignores that call's outcome.
            // Success then means a writable document is found at the new path. For example,
            // renaming /storage/x/a.txt to b.txt returns true only if /storage/x/b.txt resolves to
            // a writable document.
            CachedDocumentFile oldDocumentFile = CachedDocumentFile.Factory.fromFile(context, this.file);
            if (oldDocumentFile != null) {
                oldDocumentFile.rename(newName);
            }
            DocumentManager documentManager = DocumentManagerKt.getDocumentManager(context);
            String absolutePath = newFile.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(absolutePath, "newFile.absolutePath");
            CachedDocumentFile documentFile = documentManager.fromPath(absolutePath);
            if (documentFile != null) {
                renamed = documentFile.canWrite();
            } else {
                renamed = false;
            }
            result = renamed;
        }
        return result;
    }
}
