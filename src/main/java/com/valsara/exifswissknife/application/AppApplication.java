/*
 * Application object that fills and holds process-wide state and supplies Coil's image loader.
 * onCreate stores the display metrics and renders three default icons (image, video, audio) as
 * square bitmaps. Other code reads these through the static getters, which return null before
 * then, or through Companion, whose getters throw UninitializedPropertyAccessException instead.
 * The remaining statics are set only through their setters: a pending folder access request, a
 * media list, a current path and an exit flag. StorageAccessKt uses the request field to keep one
 * request pending at a time.
 */
package com.valsara.exifswissknife.application;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.valsara.exifswissknife.R;

import app.ads.startup.FreeAdApp;
import app.exiftool.ExifToolKt;
import app.rating.RatingManager;
import app.storage.FolderAccessRequest;
import app.media.model.MediaBean;

import coil.ComponentRegistry;
import coil.ImageLoader;
import coil.ImageLoaderFactory;
import coil.decode.GifDecoder;
import coil.decode.ImageDecoderDecoder;
import coil.fetch.VideoFrameFileFetcher;
import coil.fetch.VideoFrameUriFetcher;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.List;

public final class AppApplication extends FreeAdApp implements ImageLoaderFactory {
    private static DisplayMetrics displayMetrics;
    private static Bitmap imageDefaultIcon, videoDefaultIcon, audioDefaultIcon;
    /**
     * While this is non-null, StorageAccessKt.activateStorage returns null instead of starting
     * another request; that method sets it just before calling requestAccess.
     */
    private static FolderAccessRequest permissionRequest;
    /**
     * These three start as null, null and false and change only through their setters.
     */
    private static List<MediaBean> mediaItems;
    private static String currentPath;
    private static boolean exitWhenDone;
    /**
     * Companion passes the path, media, exit and request accessors straight to the static methods,
     * so those can return null; its metrics and icon getters read the fields and check them.
     */
    public static final Companion companion = new Companion(null);

    public static final Bitmap getAudioDefaultIcon() {
        return audioDefaultIcon;
    }

    public static final DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public static final String getCurrentPath() {
        return currentPath;
    }

    public static final Bitmap getImageDefaultIcon() {
        return imageDefaultIcon;
    }

    public static final List getMediaItems() {
        return mediaItems;
    }

    public static final boolean isExitWhenDone() {
        return exitWhenDone;
    }

    public static final FolderAccessRequest getPermissionRequest() {
        return permissionRequest;
    }

    public static final Bitmap getVideoDefaultIcon() {
        return videoDefaultIcon;
    }

    public static final void setCurrentPath(String path) {
        currentPath = path;
    }

    public static final void setMediaItems(List media) {
        mediaItems = media;
    }

    public static final void setExitWhenDone(boolean exit) {
        exitWhenDone = exit;
    }

    public static final void setPermissionRequest(FolderAccessRequest request) {
        permissionRequest = request;
    }
    
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Throws UninitializedPropertyAccessException naming DISPLAY_METRICS when called before
         * onCreate has stored the metrics.
         */
        public final DisplayMetrics getDisplayMetrics() {
            DisplayMetrics metrics = AppApplication.displayMetrics;
            if (metrics != null) return metrics;
            Intrinsics.throwUninitializedPropertyAccessException("DISPLAY_METRICS");
            throw null;
        }

        public final String getCurrentPath() {
            return AppApplication.getCurrentPath();
        }

        public final boolean isExitWhenDone() {
            return AppApplication.isExitWhenDone();
        }

        public final List<MediaBean> getMediaItems() {
            return AppApplication.getMediaItems();
        }

        public final FolderAccessRequest getPermissionRequest() {
            return AppApplication.getPermissionRequest();
        }

        public final void setCurrentPath(String path) {
            AppApplication.setCurrentPath(path);
        }

        public final void setExitWhenDone(boolean exit) {
            AppApplication.setExitWhenDone(exit);
        }

        public final void setMediaItems(List<MediaBean> media) {
            AppApplication.setMediaItems(media);
        }

        public final void setPermissionRequest(FolderAccessRequest request) {
            AppApplication.setPermissionRequest(request);
        }

        /**
         * Each icon getter throws UninitializedPropertyAccessException naming its field when read
         * before onCreate has drawn the icons.
         */
        public final Bitmap getImageDefaultIcon() {
            Bitmap icon = AppApplication.imageDefaultIcon;
            if (icon != null) return icon;
             Intrinsics.throwUninitializedPropertyAccessException("IMAGE_DEFAULT_ICON");
            throw null;
        }

        public final Bitmap getVideoDefaultIcon() {
            Bitmap icon = AppApplication.videoDefaultIcon;
            if (icon != null) return icon;
            Intrinsics.throwUninitializedPropertyAccessException("VIDEO_DEFAULT_ICON");
            throw null;
        }

        public final Bitmap getAudioDefaultIcon() {
            Bitmap icon = AppApplication.audioDefaultIcon;
            if (icon != null) return icon;
            Intrinsics.throwUninitializedPropertyAccessException("AUDIO_DEFAULT_ICON");
            throw null;
        }
    }

    /**
     * Renders a drawable resource into a new size-by-size ARGB_8888 bitmap at four bytes per
     * pixel, so a size of 384 takes 384 × 384 × 4 = 589,824 bytes. A missing resource makes
     * checkNotNull throw a NullPointerException.
     */
    private final Bitmap drawableToBitmap(int id, int size) {
        Drawable drawable = ContextCompat.getDrawable(this, id);
        Intrinsics.checkNotNull(drawable);
        Intrinsics.checkNotNullExpressionValue(drawable, "ContextCompat.getDrawable(this, drawableRes)!!");
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A Drawable's bounds start empty and draw paints only inside them, so without this
        // nothing would reach the bitmap; these bounds stretch the drawable to fill it.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        Intrinsics.checkNotNullExpressionValue(bitmap, "Bitmap.createBitmap(size\u2026w(Canvas(this))\n        }");
        return bitmap;
    }

    @Override
    public ImageLoader newImageLoader() {
        ImageLoader.Builder builder = new ImageLoader.Builder(this);
        builder.crossfade(true);
        ComponentRegistry.Builder componentRegistry = new ComponentRegistry.Builder();
        // From Android P onward the platform ImageDecoder handles animated images; older versions
        // fall back to Coil's GifDecoder.
        componentRegistry.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new ImageDecoderDecoder() : new GifDecoder());
        // Video frame fetchers for File and Uri data let video items load as a still frame, the
        // same way images load.
        componentRegistry.add(new VideoFrameFileFetcher(this), File.class);
        componentRegistry.add(new VideoFrameUriFetcher(this), Uri.class);
        builder.componentRegistry(componentRegistry.build());
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Resources resources = getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Intrinsics.checkNotNullExpressionValue(metrics, "resources.displayMetrics");
        // The metrics are stored first, so Companion.getDisplayMetrics works for every later step.
        AppApplication.displayMetrics = metrics;
        RatingManager.INSTANCE.markFirstUse(this);
        StartupInitializer.initialize();
        // The returned instance is not kept here.
        ExifToolKt.getExifTool(this);
        // All three icons share one pixel size: 192 dp converted by DisplayUnits.dpToPx.
        int SIZE = DisplayUnits.dpToPx(192.0f);
        AppApplication.imageDefaultIcon = drawableToBitmap(R.drawable.icon_image_default, SIZE);
        AppApplication.videoDefaultIcon = drawableToBitmap(R.drawable.icon_video_default, SIZE);
        AppApplication.audioDefaultIcon = drawableToBitmap(R.drawable.icon_audio_default, SIZE);
    }
}
