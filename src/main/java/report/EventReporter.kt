package report

import android.util.Log
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.Result
import com.alletia.meemo.utils.net.TypedNetCallback

/**
 * Sends events to the club backend's report/send through CoreNet.
 */
object EventReporter {
    fun report(type: String, map: Map<String, String>, callback: ReportCallback? = null) {
        send(mapOf("type" to type, "data" to map), callback)
    }

    /**
     * As report, with the qapm flag sent along.
     */
    fun reportNative(type: String, map: Map<String, String>, qapm: Boolean, callback: ReportCallback?) {
        send(mapOf("type" to type, "data" to map, "qapm" to qapm), callback)
    }

    private fun send(event: Map<String, Any>, callback: ReportCallback?) {
        CoreNet.instance.postApi("report/send", event, object : TypedNetCallback<Result> {
            override fun onResult(code: Int, msg: String, result: Result?) {
                callback?.onReportResult(code == 0 && result != null, msg)
            }
        })
    }

    fun getStackTrace(e: Throwable): String = Log.getStackTraceString(e)

    fun describe(e: Throwable): String = e.toString()

    // The club screen's lifecycle, which reports nothing of its own.
    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}
}
