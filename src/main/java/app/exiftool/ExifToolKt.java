/*
 * Gives any Context access to the process-wide ExifTool, which is created on first use.
 */
package app.exiftool;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ExifToolKt {
    public static final ExifTool getExifTool(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$exiftool");
        // The application context is passed so the long-lived singleton never holds an Activity.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return ExifTool.Companion.getOrCreate(applicationContext);
    }
}
