/*
 * Gathers the package name, version code, and the current session's game scene and route path into
 * one map.
 */
package i6

import android.content.Context
import com.alletia.meemo.utils.AppInfo
import common.SdkSession

object AppContextInfo {
    fun getInfo(context: Context): Map<String, Any?> = mapOf(
        "pkg" to context.packageName,
        "version_code" to AppInfo.impl.versionCode(context),
        "game_scene" to SdkSession.getInstance().getGameScene(),
        "path" to SdkSession.getInstance().getPath()
    )
}
