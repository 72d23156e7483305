/*
 * Puts an activity into immersive full screen. It uses WindowInsetsController on Android 11 and
 * up, and the deprecated system UI flags below that.
 */
package com.alletia.flutter.im

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

object FullScreenHelper {
    /**
     * Hides the status and navigation bars; a swipe shows them for a moment.
     */
    fun setFullScreen(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The controller may be null, in which case nothing changes.
            activity.window.decorView.windowInsetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                    // IMMERSIVE_STICKY lets a swipe show the bars briefly, as the newer branch's
                    // behaviour does.
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
