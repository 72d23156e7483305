package notch

import android.app.Activity
import android.os.Build

object NotchHelper {
    /**
     * The display cutout's height at the top, 0 without one.
     */
    fun getNotchHeight(activity: Activity): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) activity.windowManager.defaultDisplay.cutout?.safeInsetTop ?: 0 else 0
}
