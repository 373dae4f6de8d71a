package app.storage;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

/** Constructor reference used to create the PermissionManager singleton. */
final class PermissionManagerFactory extends Lambda<PermissionManager> implements Function1<Context, PermissionManager> {
    public static final PermissionManagerFactory INSTANCE = new PermissionManagerFactory();

    PermissionManagerFactory() {
        // Arity 1: the PermissionManager(Context) constructor this reference stands for.
        super(1);
    }

    @Override
    public final PermissionManager invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "p1");
        // Builds a new manager each call; the holder makes sure it is called only once.
        return new PermissionManager(context, null);
    }
}
