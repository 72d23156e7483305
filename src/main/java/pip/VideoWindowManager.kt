/*
 * A lazily created, process-wide holder of the floating video window. close removes the view
 * through the window manager and forgets it.
 */
package pip

import android.content.Context
import android.view.View
import android.view.WindowManager

/**
 * The floating video window over the game.
 */
class VideoWindowManager private constructor(private val context: Context) {
    private var videoWindow: View? = null

    fun close() {
        videoWindow?.let { (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        videoWindow = null
    }

    companion object {
        private var instance: VideoWindowManager? = null

        /**
         * Synchronized so two first calls cannot create two instances; storing the application
         * context keeps any activity from being held.
         */
        @Synchronized
        fun getInstance(context: Context): VideoWindowManager =
            instance ?: VideoWindowManager(context.applicationContext).also { instance = it }
    }
}
