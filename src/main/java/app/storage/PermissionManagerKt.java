/*
 * Gives any Context the shared PermissionManager, which is created from the application context on
 * first use.
 */
package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionManagerKt {
    public static final PermissionManager getPermissionManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$permissionManager");
        // The application context is used because the singleton keeps it, and its resolver, for
        // the life of the process.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return PermissionManager.Companion.getOrCreate(applicationContext);
    }
}
