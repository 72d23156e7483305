/*
 * A single process-wide downloader that queues every request on one OkHttpClient. It tracks each
 * call in inFlight from enqueue until the call fails or its response has been handled.
 * stopDownload cancels and forgets whatever is still tracked.
 */
package com.alletia.flutter.engine

import log.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.Collections

/**
 * The one downloader of the club's asset package.
 */
class AssetsLoader private constructor() {
    private val client = OkHttpClient()
    /**
     * A synchronized set, because OkHttp's callback threads remove calls while stopDownload
     * iterates over it under the same lock.
     */
    private val inFlight: MutableSet<Call> = Collections.synchronizedSet(HashSet())

    /**
     * Fetches url into file off the main thread, through a temporary file so that a cancelled or
     * broken download leaves nothing at file.
     */
    fun download(url: String, file: File) {
        val call = client.newCall(Request.Builder().url(url).build())
        inFlight.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                inFlight.remove(call)
                Logger.warn("AssetsLoader", "download $url failed: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A non-2xx answer is thrown into the catch, so it is logged like a
                        // network failure and file is not written.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        // The .tmp sibling is overwritten on each attempt; file itself is only
                        // reached through renameTo after the copy has finished.
                        val tmp = File(file.path + ".tmp")
                        tmp.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
                        tmp.renameTo(file)
                    }
                    Logger.info("AssetsLoader", "downloaded $url to $file")
                } catch (e: IOException) {
                    Logger.warn("AssetsLoader", "download $url failed: $e")
                } finally {
                    // The call is removed in finally, so it leaves inFlight even when the copy
                    // throws.
                    inFlight.remove(call)
                }
            }
        })
    }

    fun stopDownload() {
        // Locking the set itself keeps a callback's remove from running during the forEach; a call
        // removed here and later failing makes its own remove a no-op.
        synchronized(inFlight) {
            inFlight.forEach { it.cancel() }
            inFlight.clear()
        }
    }

    companion object {
        private val instance = AssetsLoader()

        fun getInstance(): AssetsLoader = instance
    }
}
