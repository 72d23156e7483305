/*
 * Holds the timings, protocol and context of one HTTP request. It is attached as a request tag and
 * serialized with Gson into the metrics report.
 */
package com.alletia.meemo.utils.net

import androidx.annotation.Keep
import com.google.gson.annotations.Expose

@Keep
class NetEventModel {
    var fetchDuration: Long = 0 //通过tag传递开始时间戳方式计算

    var dnsDuration: Long = 0
    var conDuration: Long = 0
    var sslDuration: Long = 0
    var requestDuration: Long = 0
    var responseDuration: Long = 0
    var serveDuration: Long = 0
    /**
     * Captured when the model is built in doPost. fetchDuration is measured from this time.
     */
    @Expose(serialize = false, deserialize = false)
    var start : Long = System.currentTimeMillis()
    var protocol: String = ""

    var tlsVer: String = ""
    var cipherSuite: String = ""

    var wv_ver: String = ""

    /**
     * Replaced with an empty map when a report's code is 0.
     */
    var deviceContext: MutableMap<String, Any?> = mutableMapOf()

    override fun toString(): String {
        return "NetEventModel(proto=$protocol fetchDuration=$fetchDuration, dnsDuration=$dnsDuration, conDuration=$conDuration, sslDuration=$sslDuration, requestDuration=$requestDuration, responseDuration=$responseDuration, serveDuration=$serveDuration, tlsVer='$tlsVer', cipherSuite='$cipherSuite')"
    }

}
