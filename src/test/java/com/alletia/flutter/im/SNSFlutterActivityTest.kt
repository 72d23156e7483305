/*
 * Tests SNSFlutterActivity under Robolectric. The tests cover how its intent becomes the shared
 * route and the engine's initial route, and how the first and later orientations follow the saved
 * mode, config, auto-rotate and sensor tilts. They also check the channels it registers, notch
 * detection, reuse of a warmed engine, lifecycle and permission reports, and polling for a widget
 * pin. open() builds a screen with a club route by default, while unlock() and Sink play the Dart
 * side of the host API and of the command event channel.
 */
package com.alletia.flutter.im

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.graphics.Insets
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.provider.Settings
import android.view.DisplayCutout
import com.alletia.flutter.engine.FlutterEngineManager
import common.KvStore
import common.SdkSession
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import testing.ClubTest

@RunWith(RobolectricTestRunner::class)
class SNSFlutterActivityTest : ClubTest() {

    /**
     * setup() runs create, start, postCreate, resume and visible, so the screen's engine exists
     * when a test reads it.
     */
    private fun open(intent: Intent = Intent().putExtra("route", CLUB)) =
        Robolectric.buildActivity(SNSFlutterActivity::class.java, intent).setup()

    /**
     * Sets the system auto-rotate setting: 1 for on, 0 for off.
     */
    private fun setAutoRotate(on: Boolean) =
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (on) 1 else 0)

    /** Flutter unlocks the orientation, as Dart does, through the screen's host API. */
    private fun unlock(screen: SNSFlutterActivity) = Reply().also {
        screen.flutterEngine!!.dartExecutor.callFromDart("hostapi.ActivityHostApi", "setOrientationLock", false, it)
    }

    /**
     * Collects, in order, each event the activity sends to Flutter.
     */
    private class Sink : EventChannel.EventSink {
        val events = ArrayList<Any?>()

        override fun success(event: Any?) {
            events.add(event)
        }
    }

    @Test
    fun routeExtraGivesTheSharedRouteAndLaunchTime() {
        val screen = open().get()
        // The shared route is the route extra's query, and its ts becomes the launch time.
        assertEquals("openid=p1&ticket=t1&ts=123", SNSFlutterActivity.getRoute())
        assertEquals(123L, SdkSession.getInstance().getLaunchTime())
        // The engine's initial route is the route extra as a whole.
        assertEquals(CLUB, screen.flutterEngine?.navigationChannel?.route)
    }

    @Test
    fun schemeUrisGetATimestampAndBecomeTheEngineRoute() {
        // For a scheme URI without a path, its query becomes the shared route, and the route extra
        // gets a leading ? with ts appended.
        val bare = open(Intent(Intent.ACTION_VIEW, Uri.parse("meemo://club?page=/pk&openid=p1"))).get()
        assertEquals("page=/pk&openid=p1", SNSFlutterActivity.getRoute())
        assertTrue(bare.intent.getStringExtra("route")!!.matches(Regex("\\?page=/pk&openid=p1&ts=\\d+")))
        assertEquals(bare.intent.getStringExtra("route"), bare.flutterEngine?.navigationChannel?.route)
        // Scheme launches also mark the intent with is_override_transition.
        assertTrue(bare.intent.getBooleanExtra("is_override_transition", false))

        // With a path, ts is added to the URI's own query, and the engine's route is the path plus
        // that query.
        val withPath = open(Intent(Intent.ACTION_VIEW, Uri.parse("meemo://club/pk?openid=p1"))).get()
        val ts = withPath.intent.data!!.getQueryParameter("ts")!!.toLong()
        // The added ts lies within 1000 ms after the recorded launch time.
        assertTrue(ts - SdkSession.getInstance().getLaunchTime() in 0..1000)
        assertEquals("/pk?openid=p1&ts=$ts", withPath.flutterEngine?.navigationChannel?.route)
    }

    @Test
    fun initialOrientationFollowsSavedModeRouteAndDefaults() {
        // Sets the shared route, then opens a new screen and reads the orientation it first
        // requests.
        fun orientation(path: String): Int {
            SdkSession.getInstance().updateRoute("$path?openid=p1")
            return open().get().requestedOrientation
        }
        // With no saved mode, /pk opens in landscape and /main unspecified.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, orientation("/pk"))
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, orientation("/main"))
        // lastShowMode 1 makes /main portrait while /pk stays landscape; with 0, /main turns
        // landscape too.
        KvStore.putInt("lastShowMode", 1)
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, orientation("/main"))
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, orientation("/pk"))
        KvStore.putInt("lastShowMode", 0)
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, orientation("/main"))

        KvStore.putInt("lastShowMode", -1)
        // With lastShowMode -1 the config decides: /pk is in force_ls_routes so it is landscape,
        // and /rank is portrait under switch_type_vertical_screen until is_manual_default_portrait
        // is 0.
        config("force_ls_except_main_page" to "0", "force_ls_routes" to "[\"/pk\"]", "switch_type_vertical_screen" to "1")
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, orientation("/pk"))
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, orientation("/rank"))
        KvStore.putString("is_manual_default_portrait", "0")
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, orientation("/rank"))
        // With force_ls_routes empty, /add_widget_guide still opens in landscape.
        config("force_ls_routes" to "")
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, orientation("/add_widget_guide"))
    }

    @Test
    fun channelsAreSetUpOnTheEngine() {
        val screen = open().get()
        // Calls go through the engine's messenger, as Dart code would send them.
        val messenger = screen.flutterEngine!!.dartExecutor
        assertTrue(messenger.handlers.keys.containsAll(listOf("hostapi.NativeHostApi", "hostapi.ActivityHostApi")))
        val other = Reply()
        messenger.callFromDart("hostapi.ActivityHostApi", "setOrientation", 1, other)
        // Methods the screen doesn't handle answer notImplemented.
        assertTrue(other.notImplemented)
        val sink = Sink()
        messenger.listenFromDart("com.sns/send_cmd_to_flutter", sink)
        // Listening sets the screen's event sink, and cancelling sets it back to null.
        assertSame(sink, screen.getEventSink())
        messenger.cancelFromDart("com.sns/send_cmd_to_flutter")
        assertNull(screen.getEventSink())
    }

    @Test
    fun aNotchIsMeasuredOnceAndThenToldToFlutter() {
        // Gives the default display a top cutout 80 pixels high.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
            DisplayCutout(Insets.of(0, 80, 0, 0), null, Rect(0, 0, 100, 80), null, null)
        )
        // In the first pass nothing is stored yet, and in the second pass 0 is stored; neither
        // pass sends anything to Flutter.
        for (stored in listOf(0, 80)) {
            val sink = Sink()
            open().get().flutterEngine!!.dartExecutor.listenFromDart("com.sns/send_cmd_to_flutter", sink)
            // realDisplayCoordinateValue is read with Int.MIN_VALUE as the default, so this waits
            // until some value is stored.
            await { KvStore.getInt("realDisplayCoordinateValue", Int.MIN_VALUE) != Int.MIN_VALUE }
            assertEquals(emptyList<Any?>(), sink.events)
            KvStore.putInt("realDisplayCoordinateValue", stored)
        }
        val sink = Sink()
        open().get().flutterEngine!!.dartExecutor.listenFromDart("com.sns/send_cmd_to_flutter", sink)
        // Only the screen that finds 80 already stored sends cmd_notch_zero, and it sends it as
        // soon as Flutter listens.
        assertEquals(listOf<Any?>("cmd_notch_zero"), sink.events)
    }

    @Test
    fun engineWarmedInTheLobbyIsReused() {
        // With pre_warm_engine on, the lobby warms an engine on the lobby route.
        config("pre_warm_engine" to "1")
        startService().send("enter_game_lobby", "init_router" to LOBBY)
        await { FlutterEngineManager.isEngineReady() }
        val warmed = FlutterEngineManager.getEngine()!!
        assertEquals(LOBBY, warmed.navigationChannel.route)
        val screen = open()
        // The screen takes the warmed engine instead of making its own, and destroying the screen
        // leaves that engine alive.
        assertSame(warmed, screen.get().flutterEngine)
        screen.pause().stop().destroy()
        assertFalse(warmed.destroyed)
    }

    @Test
    fun autoRotateChangesRespectTheLock() {
        setAutoRotate(false)
        SdkSession.getInstance().updateRoute(CLUB)
        val controller = open()
        val screen = controller.get()
        // With auto-rotate off, the club route opens locked in landscape.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        // Auto-rotate is toggled while the screen is stopped, and the change shows after restart
        // and resume.
        fun turnAutoRotate(on: Boolean) {
            controller.pause().stop()
            setAutoRotate(on)
            controller.restart().resume()
        }
        turnAutoRotate(true)
        // While the orientation is locked, turning auto-rotate on keeps landscape.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        assertFalse(unlock(screen).notImplemented)
        turnAutoRotate(false)
        // After unlocking, auto-rotate off gives portrait and auto-rotate on gives full sensor.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        turnAutoRotate(true)
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, screen.requestedOrientation)
    }

    @Test
    fun sensorAnglesTurnToFullSensorWhenUnlocked() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // A shadow accelerometer lets the test deliver tilts to every listener the screen
        // registered.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        fun tilt(x: Float, y: Float) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).build()
        )
        setAutoRotate(true)
        val screen = open().get()
        // Requests sensor landscape; while the orientation is locked, a tilt leaves it unchanged
        // after 600 ms.
        screen.setOrientationDelayed(SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        tilt(-9.8f, 0f)
        idleFor(600)
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.requestedOrientation)

        // After unlocking, the switch to full sensor comes between 500 and 600 ms after the tilts,
        // not at once.
        unlock(screen)
        tilt(0f, 9.8f)
        tilt(-9.8f, 0f)
        idleFor(500)
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.requestedOrientation)
        idleFor(100)
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, screen.requestedOrientation)
    }

    @Test
    fun lifecycleAndOverlayPermissionAreReported() {
        config()
        ShadowSettings.setCanDrawOverlays(true)
        val controller = open()
        val screen = controller.get()
        // Requests the overlay permission and answers RESULT_OK, which leads to
        // request_overlay_permission_success.
        screen.startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 1001)
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Real time passes here, so sns_activity's duration, read as milliseconds, falls between
        // 300 and 5000.
        Thread.sleep(300)
        controller.pause().stop().destroy()
        await {
            listOf("sns_on_create", "request_overlay_permission_success", "sns_activity")
                .all { backend.events(it).isNotEmpty() }
        }
        assertTrue((backend.events("sns_activity").single()["duration"] as String).toLong() in 300..5000)
    }

    @Test
    fun pendingWidgetPinIsPolledAfterResume() {
        val controller = open()
        val screen = controller.get()
        val sink = Sink()
        screen.flutterEngine!!.dartExecutor.listenFromDart("com.sns/send_cmd_to_flutter", sink)
        // Sets the private waitingWidgetAdd flag by reflection.
        SNSFlutterActivity::class.java.getDeclaredField("waitingWidgetAdd").apply { isAccessible = true }
            .setBoolean(screen, true)
        // Resuming with the flag set sends cmd_widget_adding and keeps waiting; within a second
        // the waiting ends.
        controller.pause().resume()
        assertEquals(listOf<Any?>("cmd_widget_adding"), sink.events)
        assertTrue(screen.isWaitingWidgetAdd())
        idleFor(1000)
        assertFalse(screen.isWaitingWidgetAdd())
    }
}
