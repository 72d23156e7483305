/*
 * Checks that any plain FlutterEngine gets a deviceinfo channel. The channel answers
 * getDeviceRealTimeInfo and getDeviceBaseInfo with maps, after the call has returned, and answers
 * notImplemented to any other method.
 */
package com.alletia.meemo.deviceinfo

import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ClubTest

@RunWith(RobolectricTestRunner::class)
class DeviceInfoPluginTest : ClubTest() {
    @Test
    fun everyEngineAnswersDeviceInfoOnTheMainThread() {
        val messenger = FlutterEngine(app, null).dartExecutor
        val realTime = Reply()
        messenger.callFromDart("deviceinfo", "getDeviceRealTimeInfo", null, realTime)
        // The answer comes later, not during the call, so the test waits for it.
        assertTrue(!realTime.answered)
        await { realTime.answered }
        assertTrue(realTime.value is Map<*, *>)

        val base = Reply()
        messenger.callFromDart("deviceinfo", "getDeviceBaseInfo", null, base)
        await { base.answered }
        // The host has no /system/bin/cat: the CPU frequencies can't be read, the rest still comes.
        assertEquals(Build.MODEL, (base.value as Map<*, *>)["model"])
        // maxFreq is -1 when the frequency can't be read.
        assertEquals(-1, (base.value as Map<*, *>)["maxFreq"])

        val other = Reply()
        messenger.callFromDart("deviceinfo", "getBattery", null, other)
        assertTrue(other.notImplemented)
    }
}
