/*
 * Flutter plugin answering two calls on the "deviceinfo" method channel with maps of device data:
 * fixed hardware and storage figures, or current memory and free space. onMethodCall hands each
 * request to a single background thread. runOnBackground pairs a SettableFuture with a callback
 * that posts the outcome to the main looper, where the Flutter result is answered. The map
 * builders read ActivityManager, StatFs, /proc/cpuinfo and cpufreq sysfs files, turn sizes into
 * megabytes and fall back to -1 or "N/A" where a value can't be read. onAttachedToEngine must run
 * before any call, since it sets the context, the channel and the ActivityManager.
 */
package com.alletia.meemo.deviceinfo

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.text.TextUtils
import android.util.Log

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import com.google.common.util.concurrent.ThreadFactoryBuilder

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * DeviceInfoPlugin
 */
class DeviceInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var applicationContext: Context
    private lateinit var channel: MethodChannel
    /**
     * Null until onAttachedToEngine runs; while null, both map builders return an empty map.
     */
    private var activityManager: ActivityManager? = null
    private val TAG = "DeviceInfoPlugin"
    /**
     * 1024 * 1024, which turns byte counts into whole megabytes; KB_MEGA turns kilobyte counts
     * such as totalPss into megabytes.
     */
    private val BYTE_MEGA = 1048576
    private val KB_MEGA = 1024

    // 将所有结果通知分发到主线程
    private val mainExecutor: Executor = MainThreadExecutor()
    /**
     * A single thread, so requests run one at a time in arrival order.
     */
    private val backgroundExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(
            ThreadFactoryBuilder().setNameFormat("device-info-background-%d")
                .setPriority(Thread.NORM_PRIORITY).build()
        )

    /**
     * Success values go to result.success; a thrown exception becomes result.error with its class
     * name as the code and its message as the text.
     */
    private class ResultHandler(private val result: MethodChannel.Result) : FutureCallback<Any?> {
        override fun onSuccess(o: Any?) {
            result.success(o)
        }

        override fun onFailure(throwable: Throwable) {
            result.error(
                throwable.javaClass.name, throwable.message,
                null
            )
        }
    }

    /**
     * The callback is registered before the task is queued and runs on mainExecutor, so the
     * Flutter result is always answered on the main thread, whichever thread completes the future.
     */
    private fun runOnBackground(task: Callable<*>, result: MethodChannel.Result) {
        val future: SettableFuture<Any?> = SettableFuture.create()
        Futures.addCallback(future, ResultHandler(result), mainExecutor)
        backgroundExecutor.execute { runTask(future, task) }
    }

    /**
     * Catching Throwable means any failure, errors included, still completes the future, so the
     * Dart side gets a reply.
     */
    private fun runTask(future: SettableFuture<Any?>, task: Callable<*>) {
        try {
            future.set(task.call())
        } catch (t: Throwable) {
            future.setException(t)
        }
    }

    /**
     * Posts each command to the main looper's queue, so it runs later rather than inline.
     */
    private class MainThreadExecutor : Executor {
        private val handler: Handler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "deviceinfo")
        applicationContext = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
        activityManager =
            applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    /**
     * After shutdown, tasks already queued still run, but new ones are rejected.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        backgroundExecutor.shutdown()
    }

    /**
     * Reads only cpu0's current frequency; the trim drops the trailing newline and other control
     * characters, and a missing or unreadable file leaves "N/A".
     */
    private fun readCurrentCpuFreq(): String {
        var result = "N/A"
        try {
            val fr = FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
            val line = BufferedReader(fr).use { it.readLine() }
            result = line.trim { it <= ' ' }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * All reads sit in one try, so a failure part-way returns the keys filled so far; e.g. if
     * getTotalInternalStorage throws, the map holds only sysMem.
     */
    private fun buildBaseInfo(): HashMap<String, Any>? {
        val map = HashMap<String, Any>()
        if (activityManager == null) {
            return map
        }

        try {
            val start = System.currentTimeMillis()
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager!!.getMemoryInfo(memoryInfo)
            val numProcessors = Runtime.getRuntime().availableProcessors()
            // A value such as "N/A" is sent as -1, like a storage size that can't be read.
            val maxFreq = readMaxCpuFreq(numProcessors).toIntOrNull() ?: -1
            val minFreq = readMinCpuFreq(numProcessors).toIntOrNull() ?: -1
            val currFreq = readCurrentCpuFreq().toIntOrNull() ?: -1

            // Integer division truncates, e.g. 8589934592 bytes / 1048576 = 8192.
            map["sysMem"] = (memoryInfo.totalMem / BYTE_MEGA).toInt()
            map["internSize"] = getTotalInternalStorage().toInt()
            // -1 when external storage isn't mounted.
            map["sdSize"] = getTotalExternalStorage(null).toInt()
            map["model"] = Build.MODEL
            map["brand"] = Build.BRAND

            map["maxFreq"] = maxFreq
            map["minFreq"] = minFreq
            map["curFreq"] = currFreq
            map["cpuNum"] = numProcessors

            // The last word of the /proc/cpuinfo Hardware line is preferred; Build.HARDWARE is
            // used only when that yields an empty string.
            val hardware = readHardware()
            if (hardware.isNotEmpty()) {
                map["hardware"] = hardware
            } else {
                map["hardware"] = Build.HARDWARE
            }
            val now = System.currentTimeMillis()
            Log.i(
                TAG, " max:" + maxFreq + " min:" + minFreq + " cpuNum:" +
                        map["cpuNum"] + " " + map["hardware"] + " takes: " + (now - start) + " ms"
            )
        } catch (ex: Throwable) {
            Log.e(TAG, "", ex)
        }
        return map
    }

    /**
     * Same empty-map and partial-map behaviour as buildBaseInfo.
     */
    private fun buildRealTimeInfo(): HashMap<String, Any>? {
        val map = HashMap<String, Any>()
        if (activityManager == null) {
            return map
        }

        try {
            val start = System.currentTimeMillis()
            // memoryClass is the per-app heap limit in megabytes.
            val memoryClass = activityManager!!.memoryClass
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager!!.getMemoryInfo(memoryInfo)

            val sysTotalMem = memoryInfo.totalMem
            val sysAvailMem = memoryInfo.availMem
            val totalMem = sysTotalMem / BYTE_MEGA
            val availMem = sysAvailMem / BYTE_MEGA

            val pids = intArrayOf(Process.myPid())
            val pmiArray = activityManager!!.getProcessMemoryInfo(pids)
            // totalPss is in kilobytes, e.g. 153600 / 1024 = 150 MB; 0 unless exactly one entry
            // came back.
            val totalPss = if (pmiArray.size == 1) pmiArray[0].totalPss / KB_MEGA else 0

            map["appTotalMem"] = memoryClass
            // Kept as a Long, unlike the sizes converted with toInt.
            map["threshold"] = (memoryInfo.threshold / BYTE_MEGA)
            map["sysMem"] = totalMem.toInt()
            map["availInternSize"] = getAvailableInternalStorage().toInt()
            map["availSDSize"] = getAvailableExternalStorage(null).toInt()
            map["appMem"] = totalPss
            map["sysAvailMem"] = availMem.toInt()
            // Sent as a string, e.g. "33", not as a number.
            map["sdk_int"] = Build.VERSION.SDK_INT.toString()
            val now = System.currentTimeMillis()
            Log.i(
                TAG,
                "sysAvailMem:" + availMem + " sysTotalMem: " + totalMem + " totalPss:" + pmiArray[0].totalPss / KB_MEGA +
                        " nativePss: " + pmiArray[0].nativePss / KB_MEGA +
                        " threshold: " + memoryInfo.threshold / BYTE_MEGA + " memory:" + memoryClass +
                        " takes: " + (now - start) + " ms"
            )

        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }
        return map
    }

    /**
     * Scans for the first line that splits into exactly two parts on ':' and whose key contains
     * "hardware" in any case, and keeps the last space-separated word of the value, e.g. "Hardware
     * : Vendor Board X1" gives "X1". Returns "" when no line matches or reading fails.
     */
    private fun readHardware(): String {
        var hardware = ""
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/cpuinfo"))
            var cpuInfo = reader.readLine()
            while (cpuInfo != null) {
                val ret = cpuInfo.split(":")
                if (ret.size == 2 && ret[0].trim().contains(
                        "Hardware",
                        ignoreCase = true
                    )
                ) {
                    val allHardware = ret[1].trim().split(" ")
                    hardware = if (allHardware.isNotEmpty()) {
                        allHardware.get(allHardware.size - 1)
                    } else {
                        ret[1].trim()
                    }
                    break
                }
                cpuInfo = reader.readLine()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "getHardwareInfo failed:", t)
        } finally {
            reader?.close()
        }
        return hardware
    }

    /**
     * Runs cat on the max-frequency files of cpu0 and of the last core (cores - 1), so one process
     * can report two lines, e.g. "1804800\n2841600", from which the larger, "2841600", is
     * returned. With one core, cpu0 is read twice.
     */
    private fun readMaxCpuFreq(cores: Int): String {
        var result = ""
        var max = 0
        var process: java.lang.Process? = null
        try {
            val cmd = arrayOf(
                "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",
                "/sys/devices/system/cpu/cpu" + (cores - 1) + "/cpufreq/cpuinfo_max_freq"
            )
            process = ProcessBuilder(*cmd).start()
            val input = process.inputStream
            val buffer = ByteArray(48)
            var count = 0
            // Reads 48-byte chunks until read returns -1; each chunk is appended and NUL
            // characters are stripped from both ends.
            while (input.read(buffer).also { count = it } != -1) {
                result = (result + String(buffer, 0, count, Charsets.UTF_8)).trim { it == '\u0000' }
            }
            input.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
            result = "N/A"
        } finally {
            // Closes the process's streams and ends it, also when reading failed.
            process?.destroy()
        }
        // 去掉所有不是字符串的字符
        result = result.trim { it <= ' ' }
        // 多核的取最大的freq
        try {
            val ret = result.split("\n")
            for (freq in ret) {
                // Only all-digit lines count, so text lines are skipped.
                if (TextUtils.isDigitsOnly(freq) && freq.toInt() > max) {
                    max = freq.toInt()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // With no positive number found, the raw text is returned, e.g. "N/A" after a failure,
        // which buildBaseInfo then sends as -1.
        return if (max > 0) max.toString() else result
    }

    /**
     * Mirrors readMaxCpuFreq but keeps the smallest value, e.g. "300000\n691200" gives "300000".
     */
    private fun readMinCpuFreq(cores: Int): String {
        var result = ""
        var min = 0
        var process: java.lang.Process? = null

        try {
            val cmd = arrayOf(
                "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq",
                "/sys/devices/system/cpu/cpu" + (cores - 1) + "/cpufreq/cpuinfo_min_freq"
            )
            process = ProcessBuilder(*cmd).start()
            val input = process.inputStream

            val buffer = ByteArray(48)
            var count = 0
            while (input.read(buffer).also { count = it } != -1) {
                result = (result + String(buffer, 0, count, Charsets.UTF_8)).trim { it == '\u0000' }
            }
            input.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
            result = "N/A"
        } finally {
            // Closes the process's streams and ends it, also when reading failed.
            process?.destroy()
        }
        result = result.trim { it <= ' ' }
        try {
            val ret = result.split("\n")
            for (freq in ret) {
                // min == 0 means no value has been taken yet, so the first number is always
                // accepted.
                if (TextUtils.isDigitsOnly(freq) && (freq.toInt() < min || min == 0)) {
                    min = freq.toInt()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Same fallback to the raw text as readMaxCpuFreq when no positive number was parsed.
        return if (min > 0) min.toString() else result

    }

    /**
     * 通过工具类获取内部可用空间
     */
    fun getAvailableInternalStorage(): Long {
        // Free bytes on the data partition, truncated to whole megabytes.
        val environment = Environment.getDataDirectory()
        val fs = StatFs(environment.path)
        return fs.availableBytes / BYTE_MEGA
    }

    /**
     * 通过工具类获取外部可用空间
     */
    fun getAvailableExternalStorage(path: String?): Long {
        // A null path means the primary external storage directory; -1 is returned unless the
        // state is MEDIA_MOUNTED.
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            val statFs = StatFs(path ?: Environment.getExternalStorageDirectory().path)
            statFs.availableBytes / BYTE_MEGA
        } else {
            -1
        }
    }

    /**
     * 通过工具类获取内部总容量
     */
    fun getTotalInternalStorage(): Long {
        // Total size of the data partition, truncated to whole megabytes.
        val environment = Environment.getDataDirectory()
        val fs = StatFs(environment.path)
        return fs.totalBytes / BYTE_MEGA
    }

    /**
     * 通过工具类获取外部总容量
     */
    fun getTotalExternalStorage(path: String?): Long {
        // Like getAvailableExternalStorage but reports total size; -1 when external storage isn't
        // mounted.
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            val statFs = StatFs(path ?: Environment.getExternalStorageDirectory().path)
            statFs.totalBytes / BYTE_MEGA
        } else {
            -1
        }
    }

    /**
     * Builds the map on the given instance; onMethodCall always passes this plugin.
     */
    private fun fetchBaseInfo(deviceInfoPlugin: DeviceInfoPlugin): HashMap<String, Any>? {
        return deviceInfoPlugin.buildBaseInfo()
    }

    private fun fetchRealTimeInfo(deviceInfoPlugin: DeviceInfoPlugin): HashMap<String, Any>? {
        return deviceInfoPlugin.buildRealTimeInfo()
    }

    /**
     * Each known method returns right after scheduling, so its result is answered once, later, on
     * the main thread; any other method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getDeviceBaseInfo") {
            runOnBackground(Callable {
                fetchBaseInfo(
                    this
                )
            }, result)
            return
        } else if (call.method == "getDeviceRealTimeInfo") {
            runOnBackground(Callable {
                fetchRealTimeInfo(
                    this
                )
            }, result)
            return
        }
        result.notImplemented()
    }
}
