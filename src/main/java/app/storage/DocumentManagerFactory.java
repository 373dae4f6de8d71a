package app.storage;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

/** Constructor reference used to create the DocumentManager singleton. */
final class DocumentManagerFactory extends Lambda<DocumentManager> implements Function1<Context, DocumentManager> {
    public static final DocumentManagerFactory INSTANCE = new DocumentManagerFactory();

    DocumentManagerFactory() {
        // Arity 1: the DocumentManager(Context) constructor this reference stands for.
        super(1);
    }

    @Override
    public final DocumentManager invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "p1");
        // Builds a new manager on every call; the holder makes sure it is called once.
        return new DocumentManager(context, null);
    }
}
