/*
 * Logs each report result and, only on success, stores the current time under the given KvStore
 * key for daily gating.
 */
package com.alletia.flutter.im

import common.KvStore
import log.Logger
import report.ReportCallback

class QapmReportCallback(private val key: String) : ReportCallback {
    override fun onReportResult(succ: Boolean, msg: String?) {
        Logger.debug("MeemoBGService", "qapm report done suc:$succ, msg:$msg")
        if (succ) {
            KvStore.putLong(key, System.currentTimeMillis())
        }
    }
}
