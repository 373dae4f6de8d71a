package app.exiftool;

import android.content.Context;

import app.singleton.SingletonHolder;
import kotlin.jvm.internal.Intrinsics;

public final class ExifToolKt {
    /**
     * Caches the application context rather than the caller's context, so the shared instance
     * never holds a short-lived one.
     */
    public static final ExifTool getExifTool(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$exiftool");
        SingletonHolder<ExifTool, Context> singletonHolder = ExifTool.Companion;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return singletonHolder.getOrCreate(applicationContext);
    }
}
