package app.storage;

import android.content.Context;

import app.singleton.SingletonHolder;
import kotlin.jvm.internal.Intrinsics;

public final class StorageHackKt {
    /**
     * Always passes the application context, so the shared instance never holds a short-lived
     * context.
     */
    public static final StorageHack getStorageHack(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$storageHack");
        SingletonHolder<StorageHack, Context> singletonHolder = StorageHack.Companion;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return singletonHolder.getOrCreate(applicationContext);
    }
}
