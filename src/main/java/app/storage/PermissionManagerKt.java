package app.storage;

import android.content.Context;

import app.singleton.SingletonHolder;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionManagerKt {
    /**
     * Always passes the application context, so the shared manager never retains an activity;
     * every later call returns the first instance.
     */
    public static final PermissionManager getPermissionManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$permissionManager");
        SingletonHolder<PermissionManager, Context> singletonHolder = PermissionManager.Companion;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return singletonHolder.getOrCreate(applicationContext);
    }
}
