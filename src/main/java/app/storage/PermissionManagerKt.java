package app.storage;

import android.content.Context;

import app.singleton.SingletonHolder;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionManagerKt {
    /**
     * Always passes the application context, so the shared manager never retains an activity;
     * every later call returns the first instance.
     */
    public static final PermissionManager getPermissionManager(Context permissionManager) {
        Intrinsics.checkNotNullParameter(permissionManager, "$this$permissionManager");
        SingletonHolder<PermissionManager, Context> singletonHolder = PermissionManager.Companion;
        Context applicationContext = permissionManager.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return singletonHolder.getOrCreate(applicationContext);
    }
}
