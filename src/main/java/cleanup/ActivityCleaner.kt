package cleanup

import android.app.Activity
import android.view.ViewGroup

object ActivityCleaner {
    /**
     * Drops the destroyed screen's views so nothing that outlives it holds them.
     */
    fun release(activity: Activity) {
        activity.findViewById<ViewGroup>(android.R.id.content)?.removeAllViews()
    }
}
