package com.alletia.meemo.deviceinfo

import io.flutter.embedding.engine.FlutterEngine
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
        assertTrue(!realTime.answered)
        await { realTime.answered }
        assertTrue(realTime.value is Map<*, *>)

        val base = Reply()
        messenger.callFromDart("deviceinfo", "getDeviceBaseInfo", null, base)
        await { base.answered }
        assertTrue(base.value is Map<*, *>)

        val other = Reply()
        messenger.callFromDart("deviceinfo", "getBattery", null, other)
        assertTrue(other.notImplemented)
    }
}
