/*
 * Remembers which permissions have been requested, storing one boolean per permission in the
 * default shared preferences under the permission name plus ".Requested", for example
 * "android.permission.CAMERA.Requested". A permission never marked reads false. markRequested
 * writes with apply, so the in-memory value changes at once and the disk write happens in the
 * background.
 */
package app.permission;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionTracker {
    public static final PermissionTracker INSTANCE = new PermissionTracker();

    private PermissionTracker() {
    }

    private final SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final boolean wasRequested(Context context, String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        return getPrefs(context).getBoolean(permission + ".Requested", false);
    }

    public final void markRequested(Context context, String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        getPrefs(context).edit().putBoolean(permission + ".Requested", true).apply();
    }
}
