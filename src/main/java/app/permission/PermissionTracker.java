package app.permission;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionTracker {
    public static final PermissionTracker INSTANCE = new PermissionTracker();

    private PermissionTracker() {
    }

    /**
     * Uses the default preferences, shared with the rest of the app.
     */
    private final SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The key is the permission name plus ".Requested". It reads false until markRequested is
     * called, and nothing here resets it.
     */
    public final boolean wasRequested(Context context, String str) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "permission");
        return getPrefs(context).getBoolean(str + ".Requested", false);
    }

    public final void markRequested(Context context, String str) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "permission");
        getPrefs(context).edit().putBoolean(str + ".Requested", true).apply();
    }
}
