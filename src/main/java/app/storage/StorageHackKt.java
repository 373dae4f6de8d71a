/*
 * Gives any Context the shared StorageHack, which is created from the application context on first
 * use.
 */
package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class StorageHackKt {
    public static final StorageHack getStorageHack(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$storageHack");
        // The application context is used because the singleton created here lives for the whole
        // process.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return StorageHack.Companion.getOrCreate(applicationContext);
    }
}
