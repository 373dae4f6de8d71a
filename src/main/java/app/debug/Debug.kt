/*
 * Tells whether the installed app is marked debuggable.
 */
package app.debug

import android.content.Context
import android.content.pm.ApplicationInfo

fun isDebuggable(context: Context) = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
