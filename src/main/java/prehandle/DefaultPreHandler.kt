package prehandle

import android.app.Service
import android.content.Intent

/**
 * Flutter ships in the app: always ready, nothing waits.
 */
class DefaultPreHandler(private val service: Service) : PreHandler {
    override fun init() {
    }

    override fun intercept(intent: Intent): Boolean = false

    override fun isFlutterReady(route: String): Boolean = true
}
