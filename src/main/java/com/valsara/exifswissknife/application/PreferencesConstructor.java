/*
 * Factory that the SingletonHolder in AppPreferences.Companion calls with a Context to build an
 * AppPreferences through its public marker constructor.
 */
package com.valsara.exifswissknife.application;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

final class PreferencesConstructor extends Lambda<AppPreferences> implements Function1<Context, AppPreferences> {
    /**
     * It holds no fields, so one shared object serves every call.
     */
    public static final PreferencesConstructor instance = new PreferencesConstructor();

    PreferencesConstructor() {
        super(1);
    }

    @Override
    public final AppPreferences invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "p1");
        return new AppPreferences(context, null);
    }
}
