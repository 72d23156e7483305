/*
 * Measures download speed by streaming a URL and discarding the bytes. It reports the HTTP code,
 * byte count and elapsed milliseconds to EventReporter as an ei event named test_download_speed.
 * Only the latest call is kept in speedTest, so onClubLaunched can cancel it.
 */
package com.alletia.flutter.engine

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import report.EventReporter
import java.io.IOException

object DownloadHelper {
    private val client = OkHttpClient()
    /**
     * Volatile so a write made here is seen by onClubLaunched on another thread.
     */
    @Volatile
    private var speedTest: Call? = null

    /**
     * Downloads url and reports its size in bytes and the time it took, or the failure.
     */
    fun testDownloadSpeed(context: Context, url: String) {
        // Taken before the call is queued, so duration includes queueing and connection time; for
        // example, start 1000 and a report at 3500 gives 2500.
        val start = System.currentTimeMillis()
        val call = client.newCall(Request.Builder().url(url).build())
        speedTest = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                report("-1", 0, start, e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // skip reads and discards the whole body and returns the number of bytes it
                    // got past, which becomes size.
                    val size = response.use { it.body!!.byteStream().use { input -> input.skip(Long.MAX_VALUE) } }
                    // On success desc holds the url; both failure paths put the exception text
                    // there, with code -1 and size 0.
                    report(response.code.toString(), size, start, url)
                } catch (e: IOException) {
                    report("-1", 0, start, e.toString())
                }
            }
        })
    }

    private fun report(code: String, size: Long, start: Long, desc: String) {
        EventReporter.report(
            "ei", hashMapOf(
                "name" to "test_download_speed",
                "code" to code,
                "size" to size.toString(),
                "duration" to "${System.currentTimeMillis() - start}",
                "desc" to desc
            )
        )
    }

    /**
     * The club needs the network now: the speed test stops.
     */
    fun onClubLaunched() {
        // A cancelled call fails with an IOException, so a -1 report still follows.
        speedTest?.cancel()
        speedTest = null
    }
}
