/*
 * Stores the current time under the given KvStore key only when a report succeeds; failures store
 * nothing.
 */
package com.alletia.flutter.im

import common.KvStore
import report.ReportCallback

class TimestampCallback(private val key: String) : ReportCallback {
    override fun onReportResult(succ: Boolean, msg: String?) {
        if (succ) {
            KvStore.putLong(key, System.currentTimeMillis())
        }
    }
}
