package com.valsara.exifswissknife.application;

import android.content.Context;

import g.z.b.l;
import g.z.c.j;
import g.z.c.k;

/**
 * Function object given to the singleton holder; every call builds a fresh AppPreferences.
 */
final class PreferencesConstructor extends j implements l<Context, AppPreferences> {
    public static final PreferencesConstructor instance = new PreferencesConstructor();

    PreferencesConstructor() {
        super(1, AppPreferences.class, "<init>", "<init>(Landroid/content/Context;)V", 0);
    }

    @Override
    public final AppPreferences A(Context context) {
        k.e(context, "p1");
        return new AppPreferences(context, null);
    }
}
