/*
 * Gives any Context the shared DocumentManager, which is created from the application context on
 * first use.
 */
package app.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class DocumentManagerKt {
    public static final DocumentManager getDocumentManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$documentManager");
        // The application context is used because the singleton keeps its context for the life of
        // the process.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return DocumentManager.Companion.getOrCreate(applicationContext);
    }
}
