/*
 * Checks and acquires the app's URI permissions for document URIs. Path-based checks turn a path
 * plus tree URI into a single-document URI through DocumentUris, then ask the Context whether read
 * or write access is granted. Taking a persistable grant goes through the ContentResolver instead.
 * One instance per process comes from the Companion holder and is reached via PermissionManagerKt.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;

import app.singleton.SingletonHolder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionManager {
    public static final Companion Companion = new Companion(null);
    private final Context context;
    /**
     * The resolver is fetched once at construction and reused for every persistable grant.
     */
    private final ContentResolver resolver;

    private PermissionManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    public PermissionManager(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * The holder builds the manager once through PermissionManagerFactory. Later calls ignore
     * their context argument.
     */
    public static final class Companion extends SingletonHolder<PermissionManager, Context> {
        private Companion() {
            super(PermissionManagerFactory.INSTANCE);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Throws IllegalArgumentException if the converted URI is not recognized as a single-document
     * URI.
     */
    public final boolean hasReadPermission(String path, Uri treeUri) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(treeUri, "treeUri");
        return hasReadUriPermission(DocumentUris.INSTANCE.toSingleUri(path, treeUri));
    }

    public final boolean hasWritePermission(String path, Uri treeUri) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(treeUri, "treeUri");
        return hasWriteUriPermission(DocumentUris.INSTANCE.toSingleUri(path, treeUri));
    }

    public final boolean hasReadUriPermission(Uri singleUri) {
        Intrinsics.checkNotNullParameter(singleUri, "singleUri");
        // Only single-document URIs are checked. Tree URIs and other URIs are rejected with an
        // exception rather than answered with false.
        if (DocumentUris.INSTANCE.isSingleUri(singleUri)) {
            // Outside a binder call, the calling pid and uid are this process's own.
            return this.context.checkUriPermission(singleUri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
        throw new IllegalArgumentException(("Uri " + singleUri + " is not a valid single uri").toString());
    }

    public final boolean hasWriteUriPermission(Uri singleUri) {
        Intrinsics.checkNotNullParameter(singleUri, "singleUri");
        if (DocumentUris.INSTANCE.isSingleUri(singleUri)) {
            // This is the same check with the write flag. Read and write grants are checked
            // separately, so holding one says nothing about the other.
            return this.context.checkUriPermission(singleUri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
        throw new IllegalArgumentException(("Uri " + singleUri + " is not a valid single uri").toString());
    }

    /**
     * modeFlags go straight to takePersistableUriPermission. The SecurityException it throws when
     * no matching persistable grant was offered is turned into false.
     */
    public final boolean takePersistablePermission(Uri treeUri, int modeFlags) {
        boolean taken;
        Intrinsics.checkNotNullParameter(treeUri, "treeUri");
        // Only tree URIs are accepted. Any other URI throws instead of returning false.
        if (DocumentUris.INSTANCE.isTreeUri(treeUri)) {
            try {
                this.resolver.takePersistableUriPermission(treeUri, modeFlags);
                taken = true;
            } catch (SecurityException e) {
                taken = false;
            }
            return taken;
        }
        throw new IllegalArgumentException(("Uri " + treeUri + " is not a valid tree uri").toString());
    }
}
