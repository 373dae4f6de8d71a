/*
 * Gives any Context the shared StorageVolumes instance, which is created from the application
 * context on first use.
 */
package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class StorageManagerKt {
    public static final StorageVolumes getStorageManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$storageManager");
        // The application context is used because the singleton built on the first call keeps it
        // for the whole process.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return StorageVolumes.Companion.getOrCreate(applicationContext);
    }
}
