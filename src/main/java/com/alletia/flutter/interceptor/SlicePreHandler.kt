package com.alletia.flutter.interceptor

import android.app.Service
import android.content.Intent
import com.alletia.meemo.utils.ObbFileUtil
import prehandle.PreHandler
import java.io.File

/**
 * Flutter's library comes sliced out of the OBB: ready once ObbFileUtil has put it in place. Until
 * then the lobby and auth intents are intercepted.
 */
class SlicePreHandler(private val service: Service) : PreHandler {
    private fun library() = File(ObbFileUtil.getSoDir(service), LIBRARY)

    override fun init() {
        if (!library().exists()) {
            Thread { ObbFileUtil.decompressSoFile(service.applicationContext, LIBRARY) }.start()
        }
    }

    override fun intercept(intent: Intent): Boolean =
        (intent.action == "enter_game_lobby" || intent.action == "auth_info_change") && !isFlutterReady("")

    override fun isFlutterReady(route: String): Boolean = library().exists()

    private companion object {
        const val LIBRARY = "libapp.so"
    }
}
