/*
 * Receives whether a report succeeded, with the backend's message.
 */
package report

interface ReportCallback {
    fun onReportResult(succ: Boolean, msg: String?)
}
