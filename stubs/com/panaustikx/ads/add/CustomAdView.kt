// Stand-in for the panaustikx ads library's banner view: no network and no billing; once loaded
// it shows a solid placeholder with the word "Ad". Its state is readable for tests.
package com.panaustikx.ads.add

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class CustomAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    var isLoaded = false
        private set
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    init {
        gravity = Gravity.CENTER
    }

    fun load() {
        if (isDestroyed) return
        isLoaded = true
        text = "Ad"
        setTextColor(Color.WHITE)
        setBackgroundColor(0xFF607D8B.toInt())
    }

    fun pause() {
        if (!isDestroyed) isPaused = true
    }

    fun resume() {
        if (!isDestroyed) isPaused = false
    }

    fun destroy() {
        isDestroyed = true
        isLoaded = false
        text = ""
        background = null
    }
}
