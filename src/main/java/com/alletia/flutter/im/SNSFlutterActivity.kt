/*
 * Hosts the Flutter UI in a full-screen activity that can reuse a ready engine from
 * FlutterEngineManager. It binds the host APIs and an event channel whose sink carries native
 * commands such as notch and widget notices to Dart. onCreate reads the launch route or deep link,
 * stamps a launch time into SdkSession and may replace the intent with a ts-stamped route. It then
 * picks the first orientation from a stored show mode, forced-landscape routes or a portrait
 * default. Later orientation requests pass through setOrientationDelayed and one main-looper
 * Handler, fed by the auto-rotate observer, the OrientationHelper listener and the pause/resume
 * widget-pinning flow; the same Handler polls AppWidgetHelper for a newly added widget.
 */
package com.alletia.flutter.im

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View

import common.KvStore
import common.SdkSession

import cleanup.ActivityCleaner

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.flutter.engine.FlutterEngineManager
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.iswitch.SwitchBit

import device.OrientationHelper
import device.OverlayPermissionHelper
import device.PermissionHelper

import hostapi.ActivityHostApi
import hostapi.ActivityHostApiImpl
import hostapi.NativeHostApi
import hostapi.NativeHostApiImpl

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterView

import java.util.Arrays
import java.util.HashMap

import log.Logger

import notch.NotchHelper

import report.EventReporter

import tracking.UidTracker

/**
 * FirstFrameListener is implemented only to log. All state below belongs to one instance, except
 * route and widgetCheckDelay in the companion.
 */
class SNSFlutterActivity: FlutterActivity(), FlutterView.FirstFrameListener {
    /**
     * Set by the event channel's onListen and cleared by onCancel. Every native-to-Dart command
     * uses a safe call, so a command sent while no Dart listener exists is dropped.
     */
    private var eventSink:EventChannel.EventSink? = null
    /**
     * While true, the rotation listener never widens the request to full sensor, and auto-rotate
     * turning on does not unlock rotation; it starts true until setOrientationLock changes it.
     */
    private var orientationLocked = true
    /**
     * Last seen auto-rotate setting. checkAutoRotateChange acts only when the system value differs
     * from it, and setOrientationDelayed narrows requests while it is false.
     */
    private var autoRotateOn = false
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause; a setting change
     * made while stopped is picked up by the check in onRestart.
     */
    private var rotationObserver: RotationObserver? = null
    /**
     * Widget id count from the last successful poll; a poll succeeds only when the current count
     * is larger.
     */
    private var widgetCount = 0
    /**
     * Orientation requested before the pause-time switch to portrait; put back on resume when
     * needRestoreTempOrientation is set.
     */
    private var savedOrientation = 0
    private var needRestoreTempOrientation = false
    /**
     * Read from the intent extra in onCreate; it gates the custom enter animation and the exit
     * animation in finish().
     */
    private var overrideTransition = false
    /**
     * While true, onPause switches to portrait and arms the widget flag, and onResume starts
     * polling widget ids; notifyWidgetAddResult clears it.
     */
    private var waitingWidgetAdd: Boolean = false
    /**
     * True between onPause and onResume, and set back to false in onDestroy.
     */
    private var paused :Boolean = false
    /**
     * Holds the time at which onCreate finished parsing; onDestroy overwrites it with the time
     * elapsed since then.
     */
    private var startTime : Long = 0L

    fun getEventSink():EventChannel.EventSink? {
        return eventSink;
    }

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    fun isOrientationLock(): Boolean {
        return orientationLocked
    }

    fun setOrientationLock(lock: Boolean) {
        orientationLocked = lock
    }

    fun isPaused(): Boolean {
        return paused
    }

    fun isWaitingWidgetAdd(): Boolean {
        return waitingWidgetAdd
    }

    /**
     * super.finish() runs first, then the pending exit transition is overridden so it applies to
     * this finish.
     */
    override fun finish() {
        super.finish();
        if (overrideTransition) {
            overridePendingTransition(0, TransitionAnim.exit)
        }
    }

    /**
     * Each handler is bound to the engine's binary messenger. A throwable anywhere here is only
     * logged, so channels after the failing step stay unbound.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        try {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "meemo.flutter/native_video_feed_publish");
            NativeHostApi.setUp(
                flutterEngine.dartExecutor.binaryMessenger,
                NativeHostApiImpl(this)
            )

            ActivityHostApi.setUp(
                flutterEngine.dartExecutor.binaryMessenger,
                ActivityHostApiImpl(this)
            )

            val channel =
                EventChannel(flutterEngine.dartExecutor, "com.sns/send_cmd_to_flutter")
            // onListen also calls notifyNotchIfNeeded, since the notch command can reach Dart only
            // once a sink exists.
            channel.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                    Logger.info(
                        "SNSFlutterActivity",
                        "native cmd channel: onListen, eventSink not null ${eventSink != null}"
                    )
                    notifyNotchIfNeeded();
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                    Logger.info("SNSFlutterActivity", "native cmd channel: onCancel")
                }
            })
        } catch (e: Throwable) {
            Log.e("SNSFlutterActivity", "configureFlutterEngine $e")
        }
    }

    /**
     * Returns the managed engine only when FlutterEngineManager reports it ready; otherwise it
     * returns the superclass result.
     */
    override fun provideFlutterEngine (context: Context): FlutterEngine? {
        val engineReady = FlutterEngineManager.isEngineReady();
        Logger.debug("SNSFlutterActivity", "provideFlutterEngine $engineReady");
        return if (engineReady) {
            FlutterEngineManager.getEngine()
        } else super.provideFlutterEngine(context);
    }

    /**
     * The setup runs inside one try. Any throwable is reported as an sns_on_create_err event with
     * its stack trace and launch-relative duration, and orientation selection below still runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            val start = System.currentTimeMillis();
            FullScreenHelper.setFullScreen(this);
            Log.d("SNSFlutterActivity","fullScreen takes:${System.currentTimeMillis() - start}")
            Log.d(
                "SNSFlutterActivity",
                "initMeemoApp takes:${System.currentTimeMillis() - start}"
            )
            // Captured before any observer or listener is registered, so the first
            // checkAutoRotateChange compares against the value at launch.
            autoRotateOn = OrientationHelper.isAutoRotateOn(this)

            rotationObserver = RotationObserver(this@SNSFlutterActivity, handler)
            // Read before setIntent below can replace the intent.
            val schemaUri = intent.data;
            val route = intent.getStringExtra("route")
            // A route extra such as "/x?a=1&ts=123" stores its encoded query "a=1&ts=123" as the
            // shared route and sets the launch time to 123. A missing or non-numeric ts sets it to
            // 0.
            if (!TextUtils.isEmpty(route)) {
                val originRouteUri = Uri.parse(route)
                SNSFlutterActivity.setRoute(originRouteUri.encodedQuery)
                val ts = originRouteUri.getQueryParameter("ts");
                SdkSession.getInstance()
                    .setLaunchTime(ts?.toLongOrNull() ?: 0L)
            }
            startTime = System.currentTimeMillis()
            Log.d("SNSFlutterActivity","parse time takes:${System.currentTimeMillis() - start}")
            super.onCreate(savedInstanceState)
            Log.d("SNSFlutterActivity","onCreate takes:${System.currentTimeMillis() - start}")
            overrideTransition = intent.getBooleanExtra("is_override_transition", false)
            // Duration is measured from the launch time held in SdkSession, for example the ts
            // parsed just above.
            if (PBConfigMgr.getInstance().isSwitchOn(SwitchBit.SNS_ON_CREATE)) {
                val map = HashMap<String, String>()
                map["name"] = "sns_on_create"
                map["duration"] = (System.currentTimeMillis() - SdkSession.getInstance().getLaunchTime()).toString()
                EventReporter.report("ei", map)
            }

            // A deep link with an empty path carries its route in the query. That query becomes
            // the shared route, gets a ts stamp, and a new-engine intent with it as initial route
            // replaces the current intent.
            if (schemaUri != null && TextUtils.isEmpty(schemaUri.path)) {
                SNSFlutterActivity.setRoute(schemaUri.encodedQuery);
                val query = schemaUri.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    // For a query "a=1" this yields "?a=1&ts=" plus the current millisecond time;
                    // the slash test below then looks for a "/" anywhere in that string.
                    val routeWithTs = appendTimestamp(query!!);
                    val intentNew = createRouteIntent(applicationContext, routeWithTs);
                    if (!TextUtils.isEmpty(routeWithTs) && routeWithTs.contains("/")) {
                        intentNew.putExtra("is_override_transition", true);
                    }
                    Logger.debug("SNSFlutterActivity", "after process route:$routeWithTs");
                    // setIntent only changes what getIntent returns from now on; it starts no new
                    // activity.
                    setIntent(intentNew)
                }
            } else if (schemaUri != null) {
                SdkSession.getInstance().setLaunchTime(System.currentTimeMillis())
                if (!TextUtils.isEmpty(schemaUri.getQuery())) {
                    intent.data = schemaUri.buildUpon().appendQueryParameter("ts", System.currentTimeMillis().toString()).build();
                }
            }
            // Uses the flag read from the original intent; the extra put on the replacement intent
            // is not read during this call.
            if (overrideTransition) {
                overridePendingTransition(TransitionAnim.enter, 0)
            }

            // The rotation listener and widget callback registered here are released or cleared
            // again in onDestroy.
            UidTracker.getInstance().setUid(SdkSession.getInstance().getOpenid())
            UidTracker.getInstance().setDestroyed(false)
            OrientationHelper.register(this, rotationListener)
            AppWidgetHelper.setWidgetCallback(widgetListener)
            Log.d("SNSFlutterActivity", "setUid takes:${System.currentTimeMillis() - start}")

        } catch (e:Throwable) {
            val map = HashMap<String, String>()
            map["name"] = "sns_on_create_err"
            map["duration"] = (System.currentTimeMillis() - SdkSession.getInstance().getLaunchTime()).toString()
            map["desc"] = Arrays.toString(e.stackTrace)
            EventReporter.report("ei", map)
            Log.e("SNSFlutterActivity", "onCreate: e=$e")
        }
        // Precedence: a stored lastShowMode of 0 or a forced route gives landscape, and 1 gives
        // portrait. Otherwise the stored manual choice, or the remote switch when no choice is
        // stored, decides portrait; false leaves requestedOrientation unchanged.
        val forceLandscapeRoute = isForceLandscapeRoute()
        val lastShowMode = KvStore.getInt("lastShowMode",-1)
        Logger.debug("SNSFlutterActivity", "isForceLandscapeRoute = $forceLandscapeRoute,isLastShowMode=${lastShowMode}")
        if (lastShowMode == 0 || forceLandscapeRoute) {
            //横屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (lastShowMode == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }else{
            // When no manual choice is stored, switch_type_vertical_screen decides; otherwise only
            // the value "1" selects portrait.
            val isManualDefaultPortrait = KvStore.getString("is_manual_default_portrait", "")
            val isDefaultPortrait = if (isManualDefaultPortrait.isEmpty()) {
                PBConfigMgr.getInstance().getBoolean("switch_type_vertical_screen", false)
            } else {
                isManualDefaultPortrait == "1"
            }
            if (isDefaultPortrait) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            Logger.debug("SNSFlutterActivity","isDefaultPortrait=${isDefaultPortrait}, isManualPortrait=${isManualDefaultPortrait}，requestedOrientation =${requestedOrientation}")
        }
    }

    /**
     * Also sets the SdkSession launch time to now and uses that same value as ts, so the route
     * stamp and the session agree. If building the URI throws, the plain "?query" string is
     * returned without ts.
     */
    private fun appendTimestamp(query: String): String {
        var routeWithTs = "?$query"
        try {
            SdkSession.getInstance().setLaunchTime(System.currentTimeMillis())
            val uriBuilder = Uri.parse(routeWithTs).buildUpon()
            uriBuilder.appendQueryParameter("ts", SdkSession.getInstance()
                .getLaunchTime().toString())
            val uri = uriBuilder.build()
            routeWithTs = uri.toString()
        } catch (e:Throwable) {
            Logger.error("SNSFlutterActivity","",e)
        }
        return routeWithTs
    }

    /**
     * Builds a new-engine intent with a transparent background; the route string, leading "?"
     * included, becomes the Flutter initial route.
     */
    private fun createRouteIntent(context: Context, route: String): Intent {
        val builder = FlutterActivity.NewEngineIntentBuilder(SNSFlutterActivity::class.java)
        return builder
            .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
            .initialRoute(route)
            .build(context)
    }

    /**
     * With force_ls_except_main_page on, which is its default, every session path other than "",
     * "/" and "/main" forces landscape. Otherwise the path must be in a route list, and any
     * throwable yields false.
     */
    private fun isForceLandscapeRoute(): Boolean {
        try {

            val isForceLandscape = PBConfigMgr.getInstance().getBoolean("force_ls_except_main_page",true);
            if (isForceLandscape) {
                return (SdkSession.getInstance().getPath() != "" && SdkSession.getInstance().getPath() != "/" && SdkSession.getInstance().getPath() != "/main");
            }

            var forceLandscapeRoutes = listOf("/cert_author_main_page", "/cert_process_page", "/cert_author_level_page", "/cert_author_level_page", "/add_widget_guide")
            val routesConfig = PBConfigMgr.getInstance()
                .getString("force_ls_routes", "");
            // A non-empty force_ls_routes config replaces the built-in list entirely. It is parsed
            // by Gson as a JSON string array such as ["/a","/b"].
            if (routesConfig.length > 0) {
                forceLandscapeRoutes = Gson().fromJson(routesConfig, ForceLandscapeRouteType().type)
            }
            return (forceLandscapeRoutes.contains(SdkSession.getInstance()
                .getPath()));
        } catch (e: Throwable) {
            Logger.error("SNSFlutterActivity","isForceLandscapeRoute",e)
            return false
        }
    }

    /**
     * Shell args come from ObbFileUtil, built from the current intent and the build's slice-mode
     * flag.
     */
    override fun getFlutterShellArgs(): FlutterShellArgs {
        return ObbFileUtil.createShellArgs(context, intent, BuildConfig.ENABLE_SLICE_MODE)
    }

    override fun onFirstFrame() {
        Logger.debug("SNSFlutterActivity", "onFirstFrame")
    }

    /**
     * Only replaces the stored intent; nothing in this class re-reads the route or orientation for
     * the new intent.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        try {
            setIntent(newIntent)
        } catch (e: Throwable) {
            Log.e("SNSFlutterActivity", "onNewIntent: e=$e")
        }
    }

    /**
     * The cleanup runs after super.onDestroy inside one try, so a throwable in one step skips the
     * rest and only prints the stack trace. Clearing the handler drops pending orientation,
     * widget-poll and widget-flag messages so none runs later.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppWidgetHelper.setWidgetFlag(false)
        paused = false
        try {
            AppWidgetHelper.setWidgetCallback(null)
            AppWidgetHelper.setWidgetActive(true)
            handler.removeCallbacksAndMessages(null)
            // Turns startTime into the elapsed duration sent in the sns_activity report.
            startTime = System.currentTimeMillis() - startTime
            if (PBConfigMgr.getInstance().isSwitchOn(SwitchBit.SNS_ACTIVITY)) {
                val map = HashMap<String, String>()
                map["name"] = "sns_activity"
                map["duration"] = startTime.toString()
                map["scence"] = SdkSession.getInstance().getGameScene()
                EventReporter.report("pi", map)
            }
            EventReporter.onDestroy()
            UidTracker.getInstance().setDestroyed(true)
            ActivityCleaner.release(this)
            OrientationHelper.release()
        } catch (e:Throwable) {
            e.printStackTrace()
        }
        Log.d("SNSFlutterActivity", "onDestroy proc will exit 11")
    }

    /**
     * Full screen is reapplied on every focus gain, not only in onCreate.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            FullScreenHelper.setFullScreen(this)
            Log.d("SNSFlutterActivity","onWindowFocusChanged")
        }
    }

    override fun onStart() {
        super.onStart()
        EventReporter.onStart()
    }

    /**
     * The rotation observer is unregistered while stopped, so a setting change made meanwhile is
     * caught here.
     */
    override fun onRestart() {
        super.onRestart()
        checkAutoRotateChange()
    }

    /**
     * After a pause during widget pinning, restores the saved orientation and restarts polling
     * with a limit of 5. Removing message 3 cancels the widget flag if the resume comes within its
     * 200 ms delay.
     */
    override fun onResume() {
        super.onResume()

        if (paused) {
            restoreScreenOriForPinningWidget()
            if (waitingWidgetAdd) {
                sendWidgetAddingMessage(5)
            }
        }
        handler.removeMessages(3)
        paused = false
        rotationObserver?.registerObserver()
        EventReporter.onResume()
        OrientationHelper.onResume()
    }

    /**
     * With a widget add pending, this cancels any running poll, schedules the widget flag after
     * 200 ms and switches to portrait.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        if (waitingWidgetAdd) {
            handler.removeMessages(2)
            handler.sendEmptyMessageDelayed(3,200)
            rotateToPortraitForPinningWidget()
        }
        rotationObserver?.unregisterObserver()
        EventReporter.onPause()
        OrientationHelper.onPause()
    }

    override fun onStop() {
        super.onStop()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * For request code 1001 only overlay permission is checked; a granted permission is reported
     * and the result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            try {
                if (OverlayPermissionHelper.hasPermission(this)) {
                    val eventMap = mapOf("name" to "request_overlay_permission_success")
                    EventReporter.report(
                        "ei", eventMap
                    )
                }
            }catch (e:Throwable) {
                Log.e("SNSFlutterActivity","onActivityResult $e");
            }
        }
    }

    // what: 1 applies a delayed orientation, 2 polls the widget count, 3 sets the widget flag
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    requestedOrientation = msg.arg1
                }

                // arg1 is the attempt and arg2 the limit. Started as (0,5), it checks the ids and
                // reschedules (1,5), (2,5) and so on every widgetCheckDelay ms, then reports
                // failure on the check with arg1 at 5, the sixth check, about 500 ms after the
                // first.
                2 -> {
                    val maxCount = msg.arg1
                    val maxTimes = msg.arg2
                    // Stops without a result when the wait was cleared or the activity is paused;
                    // onResume starts a new poll.
                    if (!isWaitingWidgetAdd() || isPaused()) {
                        return
                    }

                    val ids = AppWidgetHelper.getAppWidgetIds()
                    // widgetCount moves only on success, so the next wait compares against the new
                    // count.
                    if (ids.size > widgetCount) {
                        notifyWidgetAddResult(true)
                        widgetCount = ids.size
                    } else if (maxCount >= maxTimes) {
                        notifyWidgetAddResult(false)
                    } else {
                        val nextMessage = Message.obtain()
                        nextMessage.what = 2
                        nextMessage.arg1 = maxCount + 1
                        nextMessage.arg2 = maxTimes
                        sendMessageDelayed(nextMessage, widgetCheckDelay)
                    }
                }
                3 -> {
                    AppWidgetHelper.setWidgetFlag(true)
                }
            }
        }
    }

    /**
     * Restores only when rotateToPortraitForPinningWidget saved an orientation; clearing the flag
     * keeps a later resume from restoring again.
     */
    private fun restoreScreenOriForPinningWidget() {
        Logger.debug("SNSFlutterActivity", "restoreScreenOriForPinningWidget needRestoreTempScreenOri:${needRestoreTempOrientation}")
        if (!needRestoreTempOrientation) {
            return
        }
        setOrientationDelayed(savedOrientation)
        needRestoreTempOrientation =  false
    }

    /**
     * Acts only when the app widget is enabled. The previous request is saved before portrait is
     * requested, and setOrientationDelayed keeps a portrait request as portrait.
     */
    private fun rotateToPortraitForPinningWidget() {
        if (AppWidgetHelper.isAppWidgetEnabled(this)) {
            Logger.debug("SNSFlutterActivity", "rotateToPortraitForPinningWidget")

            savedOrientation = requestedOrientation
            setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            needRestoreTempOrientation = true
        } else {
            Logger.debug("SNSFlutterActivity", "no need rotateToPortraitForPinningWidget")
        }
    }

    /**
     * Tells Dart the widget is being added, then posts the first poll at once with attempt 0 and
     * the given limit.
     */
    private fun sendWidgetAddingMessage(maxTimes: Int) {
        eventSink?.success("cmd_widget_adding")
        val message = Message.obtain().apply {
            what = 2
            arg1 = 0
            arg2 = maxTimes
        }
        handler.sendMessage(message)
    }


    /**
     * 监听自动旋转状态改变
     */
    inner class RotationObserver(context: Context, handler: Handler) :
        ContentObserver(handler) {
        private val contentResolver = context.contentResolver

        fun registerObserver() {
            try {
                contentResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this
                )
            } catch (e:Throwable) {
                Log.e("SNSFlutterActivity","startObserver $e");
            }
        }

        fun unregisterObserver() {
            try {
                contentResolver.unregisterContentObserver(this)
            } catch (e:Throwable) {
                Log.e("SNSFlutterActivity","stopObserver $e");
            }
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            checkAutoRotateChange()
        }
    }

    /**
     * Only a change since the last check counts. Turning auto-rotate on while unlocked allows full
     * sensor; turning it off pins the current configuration orientation (portrait stays portrait,
     * anything else becomes sensor landscape).
     */
    fun checkAutoRotateChange() {
        val isAutoRotateOn = OrientationHelper.isAutoRotateOn(this)
        Logger.debug(
            "SNSFlutterActivity",
            "onAutoRotateStateChange isAutoRotateOn=" + isAutoRotateOn + " this.isAutoRotateOn=" + autoRotateOn
                    + " isOrientationLock=" + orientationLocked + " curOri=" + requestedOrientation + "}"
        )
        if (isAutoRotateOn != autoRotateOn) {
            autoRotateOn = isAutoRotateOn
            if (isAutoRotateOn && !orientationLocked) {
                setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
            }

            if (!isAutoRotateOn) {
                // Reads the current configuration, not the request, so a full-sensor request is
                // pinned to whichever way the screen is showing now.
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                } else {
                    setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
            }
        }
    }



    /**
     * With auto-rotate off every request is narrowed: portrait stays portrait, full sensor becomes
     * portrait only when portrait is already requested, and anything else becomes sensor
     * landscape. For example, FULL_SENSOR gives portrait while portrait is requested and
     * SENSOR_LANDSCAPE while landscape is requested. Any pending delayed request is dropped first,
     * so the latest call wins.
     */
    fun setOrientationDelayed(orientation: Int, delay: Long = 0) {
        var orientation = orientation
        if (!autoRotateOn) {
            orientation = if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation
                || ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == requestedOrientation
                && ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR == orientation
            ) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        handler.removeMessages(1)
        if (delay <= 0) {
            requestedOrientation = orientation
        } else {
            val msg = Message.obtain()
            msg.what = 1
            msg.arg1 = orientation
            handler.sendMessageDelayed(msg, delay)
        }
    }

    /**
     * When unlocked and not already full sensor, a device angle that matches the current request
     * schedules full sensor after 600 ms. That is 90 or 270 with sensor landscape, or 0 or 180
     * with portrait. With auto-rotate off, setOrientationDelayed narrows that request back to the
     * current one.
     */
    private var rotationListener: OrientationHelper.OrientationListener = object: OrientationHelper.OrientationListener() {

        override fun onOrientationChanged(orientation: Int) {
            val requestedOrientation = this@SNSFlutterActivity.requestedOrientation
            Logger.debug(
                "SNSFlutterActivity",
                "onChange isOrientationLock="
                        + this@SNSFlutterActivity.orientationLocked + " requestedOrientation=" + requestedOrientation + " orientation=" + orientation
            )
            if (!this@SNSFlutterActivity.orientationLocked && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                val isLandscape =
                    90 == orientation || 270 == orientation
                val isPortrait = orientation == 0 || 180 == orientation
                if (isLandscape && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    this@SNSFlutterActivity.setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, 600)
                }

                if (isPortrait && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    this@SNSFlutterActivity.setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, 600)
                }
            }
        }
    }

    private var widgetListener: AppWidgetHelper.WidgetCallback = object :AppWidgetHelper.WidgetCallback{

        // Returns the paused flag, so AppWidgetHelper gets true only while this activity is
        // paused.
        override fun isActive(): Boolean {
            return this@SNSFlutterActivity.isPaused()
        }
    }

    /**
     * route and widgetCheckDelay are companion fields, shared by every instance of this activity
     * and kept across instances.
     */
    companion object{
        private var route:String? = "";
        private var widgetCheckDelay = 100L;
        fun getRoute(): String?{
            return route;
        }

        fun setRoute(route:String?) {
            this.route = route;
        }

        /**
         * Reads the anchor's screen position: x when positive, else y, is taken as the notch size
         * and saved under saveKey. Dart gets cmd_notch_zero only when it is positive; for example,
         * (0, 80) stores 80 and notifies, while (0, 0) stores 0 so later launches never notify.
         */
        private fun updateNotchSize(anchor: View, activity: SNSFlutterActivity, saveKey: String) {
            val intArray = intArrayOf(0, 0)
            anchor.getLocationOnScreen(intArray)

            var notchHeight = intArray[0]
            if (notchHeight <= 0) {
                notchHeight = intArray[1]
            }
            if (notchHeight > 0) {
                Logger.info("SNSFlutterActivity", "first notify flutter to update notch size")
                activity.eventSink?.success("cmd_notch_zero")
            }

            KvStore.putInt(saveKey,notchHeight)
        }
    }

    /**
     * Runs each time Dart starts listening. The first time a notch is found, measuring is posted
     * to the content view; later runs reuse the value in KvStore and notify only if it is
     * positive. Int.MIN_VALUE means that nothing has been stored yet.
     */
    private fun notifyNotchIfNeeded() {
        try {
            if (this.isFinishing || this.isDestroyed) {
                return
            }

            val height = NotchHelper.getNotchHeight(this)
            if (height > 0) {
                val savedValue = KvStore.getInt("realDisplayCoordinateValue", Int.MIN_VALUE)
                if (savedValue == Int.MIN_VALUE) {
                    val targetView = findViewById<View>(android.R.id.content)
                    if (targetView != null) {
                        targetView.post(Runnable {
                            updateNotchSize(targetView, this, "realDisplayCoordinateValue") })
                    }
                } else if (savedValue > 0) {
                    Logger.info("SNSFlutterActivity", "notify flutter to update notch size")
                    eventSink?.success("cmd_notch_zero")
                }
            }
        } catch (e: Throwable) {
            Logger.info("SNSFlutterActivity", "notifyRealFullScreedIfNeeded with err: ${e.message}")
        }
    }

    /**
     * Clears the wait before notifying, so later pauses and resumes skip the widget flow.
     */
    private fun notifyWidgetAddResult(added:Boolean){
        waitingWidgetAdd = false
        AppWidgetHelper.notifyAddResult(this, added, AppWidgetHelper.NotifyAddResultFrom.TIMER_CHECK)
    }

    /**
     * Subclassing TypeToken records List<String> as a generic type that Gson can read at runtime.
     */
    inner class ForceLandscapeRouteType : TypeToken<List<String>>()
}
