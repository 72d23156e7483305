package notch

import android.app.Activity

object NotchHelper {
    /**
     * The display cutout's height at the top, 0 without one.
     */
    fun getNotchHeight(activity: Activity): Int =
        activity.window.decorView.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
}
