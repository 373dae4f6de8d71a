/*
 * Gathers media entries from MediaStore into one list: images and video, plus audio unless the
 * preferences ignore it, each from the external and the internal volume. collect runs scan for
 * each type and location pair. scan queries the matching content URI and appends one MediaBean per
 * row, and collect then sorts the list by MediaBean's natural ordering. The model's cancellation
 * flag is checked before each query and before each row. Results accumulate in the one mediaItems
 * list, which is never cleared, so each collect call appends to what earlier calls gathered and
 * returns that same list.
 */
package app.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.media.model.MediaBean;

import com.valsara.exifswissknife.application.PreferencesAccessKt;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class MediaScanner {

    private static final String[] IMAGE_PROJECTION;

    private static final String[] VIDEO_PROJECTION;

    private static final String[] AUDIO_PROJECTION;

    private static final Uri IMAGES_EXTERNAL_URI;

    private static final Uri IMAGES_INTERNAL_URI;

    private static final Uri VIDEO_EXTERNAL_URI;

    private static final Uri VIDEO_INTERNAL_URI;

    private static final Uri AUDIO_EXTERNAL_URI;

    private static final Uri AUDIO_INTERNAL_URI;
    private final AppModel model;

    private final ContentResolver resolver;

    /**
     * Shared by every scan call; each row with a path becomes one entry here.
     */
    private final ArrayList<MediaBean> mediaItems;

    static {
        Uri contentUri;
        String str;
        Uri contentUri2;
        String str2;
        Uri contentUri3;
        String str3;
        Uri contentUri4;
        String str4;
        Uri contentUri5;
        String str5;
        Uri contentUri6;
        String str6;
        // Content URIs are fixed once at class load. On Android Q and later they come from
        // getContentUri with the named volume; on older releases they come from the legacy static
        // constants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            str = "MediaStore.Images.Media.…XTERNAL\n                )";
        } else {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            str = "MediaStore.Images.Media.EXTERNAL_CONTENT_URI";
        }
        Intrinsics.checkNotNullExpressionValue(contentUri, str);
        IMAGES_EXTERNAL_URI = contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri2 = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_INTERNAL);
            str2 = "MediaStore.Images.Media.…NTERNAL\n                )";
        } else {
            contentUri2 = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            str2 = "MediaStore.Images.Media.INTERNAL_CONTENT_URI";
        }
        Intrinsics.checkNotNullExpressionValue(contentUri2, str2);
        IMAGES_INTERNAL_URI = contentUri2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri3 = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            str3 = "MediaStore.Video.Media.g…XTERNAL\n                )";
        } else {
            contentUri3 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            str3 = "MediaStore.Video.Media.EXTERNAL_CONTENT_URI";
        }
        Intrinsics.checkNotNullExpressionValue(contentUri3, str3);
        VIDEO_EXTERNAL_URI = contentUri3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri4 = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_INTERNAL);
            str4 = "MediaStore.Video.Media.g…NTERNAL\n                )";
        } else {
            contentUri4 = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            str4 = "MediaStore.Video.Media.INTERNAL_CONTENT_URI";
        }
        Intrinsics.checkNotNullExpressionValue(contentUri4, str4);
        VIDEO_INTERNAL_URI = contentUri4;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri5 = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            str5 = "MediaStore.Audio.Media.g…XTERNAL\n                )";
        } else {
            contentUri5 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            str5 = "MediaStore.Audio.Media.EXTERNAL_CONTENT_URI";
        }
        Intrinsics.checkNotNullExpressionValue(contentUri5, str5);
        AUDIO_EXTERNAL_URI = contentUri5;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri6 = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_INTERNAL);
            str6 = "MediaStore.Audio.Media.g…NTERNAL\n                )";
        } else {
            contentUri6 = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            str6 = "MediaStore.Audio.Media.INTERNAL_CONTENT_URI";
        }
        Intrinsics.checkNotNullExpressionValue(contentUri6, str6);
        AUDIO_INTERNAL_URI = contentUri6;
        // scan reads these columns by position, getLong(0) for the row ID and getString(1) for the
        // file path, so their order must stay as it is.
        IMAGE_PROJECTION = new String[]{"_id", "_data"};
        VIDEO_PROJECTION = new String[]{"_id", "_data"};
        AUDIO_PROJECTION = new String[]{"_id", "_data"};
    }

    public MediaScanner(AppModel appModel, ContentResolver contentResolver) {
        Intrinsics.checkNotNullParameter(appModel, "model");
        Intrinsics.checkNotNullParameter(contentResolver, "resolver");
        this.model = appModel;
        this.resolver = contentResolver;
        this.mediaItems = new ArrayList<>();
    }

    // type: 1 = images, 2 = video, 3 = audio; location: 1 = external, 2 = internal
    private final void scan(int type, int location) {
        // A cancelled scan skips the whole source. The loop below checks again per row, so
        // cancellation also stops a scan midway and keeps the rows already added.
        if (this.model.isScanCancelled()) {
            return;
        }
        try {
            Uri contentUri;
            // Example: type 2 with location 1 selects VIDEO_EXTERNAL_URI. Any other pair, such as
            // type 4, throws, but the outer catch swallows it, so an invalid pair just adds
            // nothing.
            if (type == 1 && location == 1) {
                contentUri = IMAGES_EXTERNAL_URI;
            } else if (type == 1 && location == 2) {
                contentUri = IMAGES_INTERNAL_URI;
            } else if (type == 2 && location == 1) {
                contentUri = VIDEO_EXTERNAL_URI;
            } else if (type == 2 && location == 2) {
                contentUri = VIDEO_INTERNAL_URI;
            } else if (type == 3 && location == 1) {
                contentUri = AUDIO_EXTERNAL_URI;
            } else {
                if (type != 3 || location != 2) {
                    throw new IllegalArgumentException("Illegal file type or location");
                }
                contentUri = AUDIO_INTERNAL_URI;
            }
            String[] projection;
            if (type == 1) {
                projection = IMAGE_PROJECTION;
            } else if (type == 2) {
                projection = VIDEO_PROJECTION;
            } else if (type == 3) {
                projection = AUDIO_PROJECTION;
            } else {
                throw new IllegalArgumentException("Illegal file type");
            }
            Cursor cursor = this.resolver.query(contentUri, projection, null, null, null);
            // With no cursor, this source contributes no items.
            if (cursor == null) {
                return;
            }
            try {
                while (!this.model.isScanCancelled() && cursor.moveToNext()) {
                    // Builds the item URI by appending the row ID as a path segment; with ID 42 on
                    // the external images URI, the result ends in /42.
                    Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    String path = cursor.getString(1);
                    // A row without a path is skipped; the rows after it are still read.
                    if (path == null) continue;
                    Intrinsics.checkNotNullExpressionValue(uri, "uri");
                    this.mediaItems.add(new MediaBean(type, path, uri));
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor, null);
        } catch (Exception ignored) {
            // a source that cannot be queried is skipped
        }
    }

    public final ArrayList<MediaBean> collect() {
        // Scans images external, images internal, video external, video internal, then audio
        // external and internal. The sort then reorders the list, and equal items keep this scan
        // order because the list sort is stable.
        scan(1, 1);
        scan(1, 2);
        scan(2, 1);
        scan(2, 2);
        // Audio sources are scanned only when audio is not ignored.
        if (!PreferencesAccessKt.getAppPreferences(this.model.getContext()).isAudioIgnored()) {
            scan(3, 1);
            scan(3, 2);
        }
        // Sorts in place and returns the live list, not a copy.
        CollectionsKt.sort(this.mediaItems);
        return this.mediaItems;
    }
}
