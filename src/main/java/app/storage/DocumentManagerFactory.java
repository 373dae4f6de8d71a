package app.storage;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/** Constructor reference used to create the DocumentManager singleton. */
final class DocumentManagerFactory extends FunctionReferenceImpl implements Function1<Context, DocumentManager> {
    public static final DocumentManagerFactory INSTANCE = new DocumentManagerFactory();

    DocumentManagerFactory() {
        // Arity 1 and this signature describe the DocumentManager(Context) constructor this
        // reference stands for.
        super(1, DocumentManager.class, "<init>", "<init>(Landroid/content/Context;)V", 0);
    }

    @Override
    public final DocumentManager invoke(Context p1) {
        Intrinsics.checkNotNullParameter(p1, "p1");
        // Builds a new manager on every call; the holder makes sure it is called once.
        return new DocumentManager(p1, null);
    }
}
