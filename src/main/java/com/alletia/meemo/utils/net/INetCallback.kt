package com.alletia.meemo.utils.net

/**
 * A CoreNet result: the error code (0 on success), its message and the parsed answer.
 */
interface INetCallback {
    fun onResult(code: Int, msg: String, result: Result?)
}

/**
 * A callback whose type argument T is the class CoreNet parses the answer into.
 */
interface TypedNetCallback<T : Result> : INetCallback
