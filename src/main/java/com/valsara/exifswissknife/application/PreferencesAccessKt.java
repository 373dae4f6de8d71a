package com.valsara.exifswissknife.application;

import android.content.Context;

import app.singleton.SingletonHolder;

import g.z.c.k;

public final class PreferencesAccessKt {
    /**
     * Always passes the application context, so callers from different activities hand getOrCreate
     * the same argument.
     */
    public static final AppPreferences getAppPreferences(Context context) {
        k.e(context, "$this$appPreferences");
        SingletonHolder<AppPreferences, Context> companion = AppPreferences.companion;
        Context appContext = context.getApplicationContext();
        k.d(appContext, "applicationContext");
        return companion.getOrCreate(appContext);
    }
}
