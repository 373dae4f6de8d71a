/*
 * Resolves the AppModel from any Context by always passing the application context to getOrCreate,
 * so an activity context is never handed on.
 */
package app.model;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class AppModelKt {
  public static final AppModel appModel(Context context) {
    Intrinsics.checkNotNullParameter(context, "$this$appModel");
    Context applicationContext = context.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
    return AppModel.Companion.getOrCreate(applicationContext);
  }
}
