package prehandle

import android.content.Intent

/**
 * Decides whether Flutter can run in this build yet and which intents wait until it can.
 */
interface PreHandler {
    fun init()

    fun intercept(intent: Intent): Boolean

    fun isFlutterReady(route: String): Boolean
}
