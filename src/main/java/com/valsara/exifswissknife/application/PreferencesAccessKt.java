/*
 * Gives any Context access to AppPreferences by passing its application context to
 * AppPreferences.companion.getOrCreate, so an Activity context never reaches the holder.
 */
package com.valsara.exifswissknife.application;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesAccessKt {
    public static final AppPreferences getAppPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$appPreferences");
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
        return AppPreferences.companion.getOrCreate(appContext);
    }
}
