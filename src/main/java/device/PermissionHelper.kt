/*
 * Logs, for each permission in a request result, whether it was granted.
 */
package device

import android.content.pm.PackageManager
import log.Logger

object PermissionHelper {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissions.forEachIndexed { i, permission ->
            val granted = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            Logger.info("PermissionHelper", "request $requestCode: $permission granted:$granted")
        }
    }
}
