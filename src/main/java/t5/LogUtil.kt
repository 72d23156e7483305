/*
 * Forwards each call to Logger, and logErrorMessage turns a null message into the text "null".
 */
package t5

import log.Logger

/**
 * CoreNet's names for the app's logger.
 */
object LogUtil {
    fun logError(tag: String, msg: String, throwable: Throwable) = Logger.error(tag, msg, throwable)

    fun logInfo(tag: String, msg: String) = Logger.info(tag, msg)

    fun logDebug(tag: String, msg: String) = Logger.debug(tag, msg)

    /**
     * Exceptions always go under the tag CoreNet with an empty message.
     */
    fun logException(e: Throwable) = Logger.exception("CoreNet", "", e)

    fun logErrorMessage(tag: String, msg: String?) = Logger.error(tag, msg.toString())
}
