/*
 * Startup hook called from AppApplication.onCreate; its body is empty.
 */
package com.valsara.exifswissknife.application;

public final class StartupInitializer {

    public static final void initialize() {
    }
}
