package com.valsara.exifswissknife.application;

import android.content.Context;

import app.singleton.SingletonHolder;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesAccessKt {
    /**
     * Always passes the application context, so callers from different activities hand getOrCreate
     * the same argument.
     */
    public static final AppPreferences getAppPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$appPreferences");
        SingletonHolder<AppPreferences, Context> companion = AppPreferences.companion;
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
        return companion.getOrCreate(appContext);
    }
}
