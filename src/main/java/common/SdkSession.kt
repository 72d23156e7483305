package common

import android.net.Uri
import com.alletia.meemo.utils.net.CoreNet
import tracking.UidTracker

/**
 * The club session as the game's routes describe it: the current route's path and its openid,
 * region, lang, ticket, game_scene and env query values.
 */
class SdkSession private constructor() {
    private val startTime = System.currentTimeMillis()
    private var path = ""
    private var openid = ""
    private var region = ""
    private var lang = ""
    private var ticket = ""
    private var gameScene = ""
    private var preHandled = false
    private var launchTime = 0L

    /**
     * env is 0 dev, 1 beta or 2 release (the default) and is handed to CoreNet.
     */
    fun updateRoute(route: String) {
        val uri = Uri.parse(route)
        path = uri.path ?: ""
        openid = uri.getQueryParameter("openid") ?: ""
        region = uri.getQueryParameter("region") ?: ""
        lang = uri.getQueryParameter("lang") ?: ""
        ticket = uri.getQueryParameter("ticket") ?: ""
        gameScene = uri.getQueryParameter("game_scene") ?: ""
        CoreNet.instance.setEnv(uri.getQueryParameter("env")?.toIntOrNull() ?: 2)
    }

    /**
     * True when the two routes carry a different openid or ticket.
     */
    fun isAuthChanged(oldRoute: String, newRoute: String): Boolean {
        val old = Uri.parse(oldRoute)
        val new = Uri.parse(newRoute)
        return old.getQueryParameter("openid") != new.getQueryParameter("openid") ||
                old.getQueryParameter("ticket") != new.getQueryParameter("ticket")
    }

    fun getOpenid(): String = openid

    fun getRegion(): String = region

    fun getLang(): String = lang

    fun getGameScene(): String = gameScene

    fun getPath(): String = path

    fun hasTicket(): Boolean = ticket.isNotEmpty()

    fun getStartTime(): Long = startTime

    /**
     * True until a club screen has opened on this install.
     */
    fun isFirstLaunch(): Boolean = !KvStore.getBoolean(UidTracker.CLUB_OPENED)

    fun setPreHandled(preHandled: Boolean) {
        this.preHandled = preHandled
    }

    fun getRunningCount(): Int = UidTracker.getInstance().getRunningCount()

    fun setLaunchTime(launchTime: Long) {
        this.launchTime = launchTime
    }

    fun getLaunchTime(): Long = launchTime

    companion object {
        private val instance = SdkSession()

        fun getInstance(): SdkSession = instance
    }
}
