package com.alletia.meemo.utils.net

/**
 * The backend's answer: error.result is its code (0 on success), error.errmsg its message.
 */
open class Result {
    var error: Error? = null

    class Error {
        var result: Int = 0
        var errmsg: String = ""
    }
}
