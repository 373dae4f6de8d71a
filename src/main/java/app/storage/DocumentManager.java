/*
 * Process-wide entry point that turns document URIs and file paths into CachedDocumentFile
 * objects. Callers obtain it through DocumentManagerKt, which goes through the Companion holder.
 * Every lookup hands the stored context to the CachedDocumentFile factory.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;

import app.singleton.SingletonHolder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DocumentManager {
    public static final Companion Companion = new Companion(null);
    private final Context context;

    private DocumentManager(Context context) {
        this.context = context;
    }

    /**
     * The marker argument is unused. This overload lets DocumentManagerFactory construct the class
     * while the one-argument constructor stays private.
     */
    public DocumentManager(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * The holder builds the manager once through DocumentManagerFactory. Contexts passed to later
     * calls are ignored.
     */
    public static final class Companion extends SingletonHolder<DocumentManager, Context> {
        private Companion() {
            super(DocumentManagerFactory.INSTANCE);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final CachedDocumentFile fromSingleUri(Uri singleUri) {
        Intrinsics.checkNotNullParameter(singleUri, "singleUri");
        return CachedDocumentFile.Factory.fromSingleUri(this.context, singleUri);
    }

    /**
     * Returns null when DocumentUris finds no document URI for the path. Otherwise the found URI
     * is narrowed to a single-document URI for that path before lookup.
     */
    public final CachedDocumentFile fromPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        Uri documentUri = DocumentUris.INSTANCE.getDocumentUri(this.context, path);
        if (documentUri != null) {
            return fromSingleUri(DocumentUris.INSTANCE.toSingleUri(path, documentUri));
        }
        return null;
    }

    public final CachedDocumentFile fromTreeUri(Uri treeUri) {
        Intrinsics.checkNotNullParameter(treeUri, "treeUri");
        return CachedDocumentFile.Factory.fromTreeUri(this.context, treeUri);
    }
}
