/*
 * Gives any context, such as an activity, its application context through one static call.
 */
package com.valsara.exifswissknife.application;

import android.content.Context;

public final class AppContextHelper {
    private AppContextHelper() {
    }

    public static Context appContext(Context context) {
        return context.getApplicationContext();
    }
}
