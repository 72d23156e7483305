/*
 * Forwards each level to the matching android.util.Log call under the given tag. error takes an
 * optional throwable and exception a required one; both log at error level.
 */
package log

import android.util.Log

/**
 * The app's logger, over android.util.Log.
 */
object Logger {
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun error(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }

    fun exception(tag: String, msg: String, e: Throwable) {
        Log.e(tag, msg, e)
    }
}
