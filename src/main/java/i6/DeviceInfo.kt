/*
 * Collects the device model, brand, API level and first ABI into one map.
 */
package i6

import android.content.Context
import android.os.Build
import com.alletia.meemo.utils.AppInfo

object DeviceInfo {
    fun getInfo(context: Context): Map<String, Any?> = mapOf(
        "model" to Build.MODEL,
        "brand" to Build.BRAND,
        "sdk_int" to Build.VERSION.SDK_INT,
        "abi" to AppInfo.impl.abi()
    )
}
