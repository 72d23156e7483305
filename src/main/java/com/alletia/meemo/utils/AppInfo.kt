/*
 * Reads device and app facts: total and free space on the data partition, the first supported ABI,
 * the app's version code and the WebView package's version name.
 */
package com.alletia.meemo.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.webkit.WebView

object AppInfo {
    val impl = Impl

    object Impl {
        /** Free bytes of the data partition. */
        fun availableDataSize(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

        /**
         * The first entry is the preferred ABI; the result is empty when the list is empty.
         */
        fun abi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

        fun versionCode(context: Context): Long =
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }

    /**
     * Empty when no WebView package is found.
     */
    fun getWebViewVersion(context: Context): String = WebView.getCurrentWebViewPackage()?.versionName ?: ""

    /** Total and free MiB of the data partition, e.g. "total:1024 avail:512". */
    fun getStorageDesc(): String {
        val fs = StatFs(Environment.getDataDirectory().path)
        // 1048576 bytes make one MiB, and integer division rounds down, so 1.5 MiB shows as 1.
        return "total:${fs.totalBytes / 1048576} avail:${fs.availableBytes / 1048576}"
    }

    fun getAvailableStorage(): Long = impl.availableDataSize()
}
