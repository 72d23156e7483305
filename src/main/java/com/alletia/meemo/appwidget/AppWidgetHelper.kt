/*
 * Holds process-wide widget state in a singleton: a synchronized id set, two flags and an optional
 * WidgetCallback, each set through its own setter. The support and status queries answer with
 * fixed values (false, -1, an empty string or null) whatever Context they get. The add, broadcast
 * and notify methods perform no action, so callers see widgets as unsupported and none installed.
 */
package com.alletia.meemo.appwidget

import android.content.Context

import java.util.Collections
import java.util.HashSet

object AppWidgetHelper {

    /**
     * Only one callback is held at a time; each setWidgetCallback call replaces the previous one.
     */
    interface WidgetCallback {
        fun isActive(): Boolean
    }

    enum class AppWidgetType {
        ONLINE_FRIEND,
        PK
    }

    /**
     * Tells notifyAddResult where an add result was reported from.
     */
    enum class NotifyAddResultFrom {
        DEFAULT,
        BROADCAST_RECEIVER,
        TIMER_CHECK
    }

    /**
     * Collections.synchronizedSet serializes single calls such as add or contains across threads,
     * but iterating it still needs a synchronized block on the set itself.
     */
    private var appWidgetIds: MutableSet<Any> =
        Collections.synchronizedSet(HashSet())

    private var widgetFlag = false

    private var widgetActive = false
    private var callback: WidgetCallback? = null

    /**
     * Passing null clears the stored callback.
     */
    fun setWidgetCallback(callback: WidgetCallback?) {
        AppWidgetHelper.callback = callback
    }

    fun setWidgetActive(widgetActive: Boolean) {
        AppWidgetHelper.widgetActive = widgetActive
    }

    fun setWidgetFlag(widgetFlag: Boolean) {
        AppWidgetHelper.widgetFlag = widgetFlag
    }

    fun prepareWidgets(context: Context) {
    }

    fun isWidgetSupported(context: Context): Boolean {
        return false
    }

    fun getWidgetStatus(context: Context): Int {
        return -1
    }

    fun hasAppWidgetInstalled(context: Context): Boolean {
        return false
    }

    fun isAppWidgetEnabled(context: Context): Boolean {
        return false
    }

    fun restoreWidgetIds(jsonArrayStr: String): Boolean {
        return false
    }

    /**
     * Returns the live shared set, not a copy, so a caller's changes are seen by every other user
     * of this object.
     */
    fun getAppWidgetIds(): MutableSet<Any> {
        return appWidgetIds
    }

    fun getLastWidgetInfo(): String {
        return ""
    }

    fun getDefaultText(): String {
        return ""
    }

    fun getPlaceholderText(): String? {
        return null
    }

    fun addAppWidget(context: Context, receiverClass: Class<*>, type: Int) {
    }

    fun sendSnsInfo(context: Context, snsInfo: String) {
    }

    fun sendUpdateBroadcast(context: Context, receiverClass: Class<*>, type: Int) {
    }

    fun notifyAddResult(context: Context, ok: Boolean, from: NotifyAddResultFrom) {
    }
}
