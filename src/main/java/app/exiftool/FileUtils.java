/*
 * File-system helpers for recursive deletion, setting the execute bit and extracting a zip stream
 * into a folder. unzip reports failure as a message string rather than an exception. When asked to
 * overwrite, it clears each entry's target with deleteRecursively before writing. Without
 * overwrite, targets that already exist are left untouched.
 */
package app.exiftool;

import android.util.Log;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {
    public static final FileUtils INSTANCE = new FileUtils();

    private FileUtils() {
    }

    /**
     * Returns true when the path is gone afterwards, including when it never existed. Returns
     * false at the first child that cannot be deleted, when a directory cannot be listed, or on
     * any exception. Children removed before that failure stay deleted.
     */
    public final boolean deleteRecursively(File fileOrDir) {
        Intrinsics.checkNotNullParameter(fileOrDir, "fileOrDir");
        if (!fileOrDir.exists()) {
            return true;
        }
        try {
            // Children go first because File.delete removes only empty directories.
            if (fileOrDir.isDirectory()) {
                File[] listFiles = fileOrDir.listFiles();
                // listFiles gives null on an I/O error or when listing is not permitted, so the
                // directory counts as undeletable.
                if (listFiles == null) {
                    return false;
                }
                for (File child : listFiles) {
                    Intrinsics.checkNotNullExpressionValue(child, "child");
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
            return fileOrDir.delete();
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean makeExecutable(File path) {
        Intrinsics.checkNotNullParameter(path, "path");
        try {
            // setExecutable(true) sets only the owner's execute bit. A false result means the file
            // system refused the change.
            boolean success = path.setExecutable(true);
            if (!success) {
                Log.e("===", "set executable failed for " + path);
            }
            return success;
        } catch (Exception e) {
            Log.e("===", "set permission failed for " + path);
            return false;
        }
    }

    /** Extracts the zip stream into destFolder; returns null on success, else an error message. */
    public final String unzip(InputStream inputStream, File destFolder, boolean deleteFirst) {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        Intrinsics.checkNotNullParameter(destFolder, "destFolder");
        try {
            // mkdir creates only one level, so the parent of destFolder must already exist.
            if (!destFolder.exists() && !destFolder.mkdir()) {
                return "Cannot create directory " + destFolder;
            }
            // Closing this wrapper also closes the caller's inputStream. Every exit path closes
            // it, so the caller cannot read the stream afterwards.
            ZipInputStream zipStream = new ZipInputStream(inputStream);
            try {
                while (true) {
                    // Each getNextEntry positions the stream at that entry's data. A null entry
                    // means the archive is exhausted, and null is returned as success.
                    ZipEntry zipEntry = zipStream.getNextEntry();
                    if (zipEntry == null) {
                        CloseableKt.closeFinally(zipStream, null);
                        return null;
                    }
                    String name = zipEntry.getName();
                    File file = new File(destFolder, name);
                    // Both paths are canonicalized so ".." segments resolve before the containment
                    // check. With destFolder /data/x, the entry "../y" becomes /data/y and aborts
                    // the whole extraction. Appending the separator stops /data/xy from passing as
                    // inside /data/x.
                    String destPath = destFolder.getCanonicalPath();
                    String filePath = file.getCanonicalPath();
                    if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                        String message = "Invalid zip entry " + name;
                        CloseableKt.closeFinally(zipStream, null);
                        return message;
                    }
                    if (deleteFirst) {
                        if (file.exists() && !deleteRecursively(file)) {
                            String message = "Fail to delete " + file;
                            CloseableKt.closeFinally(zipStream, null);
                            return message;
                        }
                    }
                    // When the target exists and was not deleted, its data is never read. The next
                    // getNextEntry skips past it.
                    if (!file.exists()) {
                        if (zipEntry.isDirectory()) {
                            // mkdirs also creates any missing parents for directory entries.
                            file.mkdirs();
                        } else {
                            byte[] buffer = new byte[4096];
                            // A file entry's parent directory must already exist, for example from
                            // an earlier directory entry. Otherwise opening the stream throws and
                            // the outer catch returns an error message.
                            FileOutputStream fileStream = new FileOutputStream(file);
                            OutputStream output = new BufferedOutputStream(fileStream, 4096);
                            try {
                                while (true) {
                                    // A result of -1 marks the end of the current entry, not of
                                    // the whole archive.
                                    int bytesRead = zipStream.read(buffer);
                                    if (bytesRead < 0) {
                                        break;
                                    }
                                    output.write(buffer, 0, bytesRead);
                                }
                                output.flush();
                            } catch (Throwable copyError) {
                                try {
                                    throw copyError;
                                } catch (Throwable rethrown) {
                                    CloseableKt.closeFinally(output, copyError);
                                    throw rethrown;
                                }
                            }
                            CloseableKt.closeFinally(output, null);
                        }
                    }
                }
            } catch (Throwable readError) {
                try {
                    throw readError;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(zipStream, readError);
                    throw rethrown;
                }
            }
        } catch (Exception e) {
            return "Error unzipping into " + destFolder;
        }
    }
}
