/*
 * Tells whether the app may draw windows over other apps.
 */
package device

import android.content.Context
import android.provider.Settings

object OverlayPermissionHelper {
    fun hasPermission(context: Context): Boolean = Settings.canDrawOverlays(context)
}
