package app.ui.util

import android.os.Looper
import kotlinx.coroutines.delay

fun assertUiThread() {
    check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the UI thread" }
}

/** Waits until [isAttached] holds, checking every 10 ms; false after [timeoutMs]. */
suspend fun awaitViewAttachedToWindow(timeoutMs: Long, isAttached: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!isAttached()) {
        if (System.currentTimeMillis() > end) return false
        delay(10)
    }
    return true
}
