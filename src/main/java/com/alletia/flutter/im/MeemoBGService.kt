/*
 * Runs as a bound and started Android service that reacts to action strings from onStartCommand,
 * routing each one through handleCmd. Entering the lobby refreshes session auth data and requests
 * remote config. It then pre-runs a headless FlutterEngine on the startFlutterService entrypoint,
 * first waiting for asset preloading when AssetsPreloader is enabled. The engine, the preHandled
 * flag and the main-looper retry handler are shared state. The engine is torn down either when
 * Dart calls notifyPreloadComplete or just before launchClub opens the club UI, and both paths set
 * preHandled so no second engine starts in this service instance. Other actions handle widget
 * pinning, launch reporting, closing the video window, logout, and stopping the service or process
 * when SdkSession reports nothing running.
 */
package com.alletia.flutter.im

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log

import com.google.gson.Gson
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.AssetsLoadCallback
import com.alletia.flutter.engine.AssetsLoader
import com.alletia.flutter.engine.AssetsPreloader
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.flutter.engine.DownloadHelper
import com.alletia.flutter.engine.EngineWarmer
import com.alletia.flutter.interceptor.SlicePreHandler
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.MeemoAppLargeWidget
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.utils.AppInfo
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.alletia.meemo.utils.iswitch.SwitchBit

import common.KvStore
import common.SdkSession
import common.SizeFormatter
import config.ConfigCallback
import log.Logger
import pip.VideoWindowManager
import prehandle.DefaultPreHandler
import prehandle.PreHandler
import report.EventReporter

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Commands arrive on the main thread through onStartCommand, and delayed retries come back through
 * the main-looper handler below.
 */
class MeemoBGService : Service() {

    companion object {

        /**
         * Message code that marks retry messages, so removeMessages cancels only pending retries
         * and leaves other messages alone.
         */
        private var retryMessageWhat = 1001
        /**
         * Fallback delay in milliseconds, used when remote config has no retry_fs_delay value.
         */
        private var retryDelayMs = 5000L

        /**
         * A single connection object shared by every caller, so unbindMeemoService passes the same
         * instance that bindMeemoService registered. It only logs connect and disconnect events.
         */
        private val serviceConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                Logger.info("MeemoBGService", "onServiceConnected: className=$className service=$service")
            }

            override fun onServiceDisconnected(className: ComponentName) {
                Logger.info("MeemoBGService", "onServiceDisconnected ")
            }
        }

        /**
         * The package is set on the intent so it resolves only inside this app. With new_bind_flag
         * on, BIND_IMPORTANT is used without BIND_AUTO_CREATE, so the bind does not create the
         * service and only connects once the service is started by other means. Otherwise the bind
         * creates the service. Failures are logged, not thrown.
         */
        fun bindMeemoService(context: Context) {
            try {
                val intent = Intent(context, MeemoBGService::class.java)
                intent.setPackage(context.packageName)
                val bindFlag =
                    if (KvStore.getBoolean("new_bind_flag")) Context.BIND_IMPORTANT else Context.BIND_AUTO_CREATE
                Log.d("MeemoBGService", "bind flag:$bindFlag")
                context.bindService(intent, serviceConnection, bindFlag)
            } catch (e: Throwable) {
                Log.e("MeemoBGService", "bindMeemoService: e=$e")
            }
        }

        fun unbindMeemoService(context: Context) {
            try {
                // Unbinding a connection that was never bound throws IllegalArgumentException on
                // Android, and the catch keeps that from reaching the caller.
                context.unbindService(serviceConnection)
            } catch (e: Throwable) {
                Log.e("MeemoBGService", "bindMeemoService: e=$e")
            }
        }

        /**
         * Thin pass-through to AssetsPreloader. The service passes sliceLoad true from the lobby
         * and auth paths, while launchClub leaves the default false.
         */
        fun preloadResources(context: Context, resLoad: AssetsLoadCallback, sliceLoad: Boolean? = false) {
            AssetsPreloader.load(context, resLoad, sliceLoad)
        }

        /**
         * Handles calls on the pre-handle channel; only notifyPreloadComplete acts, and other
         * method names are ignored. It marks both SdkSession and the service as pre-handled, which
         * makes preHandleFlutter return early from then on. It then destroys the engine and clears
         * the field.
         */
        private fun onPreloadComplete(service: MeemoBGService, call: MethodCall, result: MethodChannel.Result) {
            if (call.method == "notifyPreloadComplete") {
                Logger.debug(
                    "MeemoBGService",
                    "FlutterBackgroundService handleEnterGameLobby " +
                            "method=${call.method} arguments=${call.arguments}"
                )
                try {
                    val sdkSess = SdkSession.getInstance()
                    sdkSess.setPreHandled(true)
                    service.preHandled = true
                    val flutterEngine = service.flutterEngine
                    if (flutterEngine != null) {
                        // now is taken just before destroy, so the reported duration covers the
                        // destroy call.
                        val now = System.currentTimeMillis()
                        flutterEngine.destroy()
                        service.flutterEngine = null
                        // Reporting needs the PRE_HANDLE_FLUTTER_DESTROY switch and a stored time
                        // not dated today. QapmReportCallback writes this same key only on
                        // success, so a failed send leaves the old value and a later call tries
                        // again.
                        val lastReported = KvStore.getLong("preHandle_flutter_destroy_time")
                        val conf = PBConfigMgr.get()
                        if (conf.isSwitchOn(SwitchBit.PRE_HANDLE_FLUTTER_DESTROY) && !DateUtils.isToday(
                                lastReported
                            )
                        ) {
                            EventReporter.reportNative(
                                "ei", hashMapOf(
                                    "name" to "preHandle_flutter_destroy",
                                    "duration" to "${System.currentTimeMillis() - now}"
                                ),
                                conf.getBoolean("native_report_qapm", true),
                                QapmReportCallback("preHandle_flutter_destroy_time")
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure, including one from destroy, is reported here, and flags set
                    // before the failure stay set.
                    EventReporter.report(
                        "ei", hashMapOf(
                            "name" to "preHandle_flutter_destroy_exception",
                            "desc" to EventReporter.getStackTrace(e)
                        )
                    )
                }
            }
        }
    }

    /**
     * Has no methods of its own; onBind hands it to clients as the connection token.
     */
    inner class LocalBinder : Binder()

    private val binder = LocalBinder()
    /**
     * Headless pre-handle engine. It is non-null only between a successful start in
     * preHandleFlutter and its destroy in onPreloadComplete or destroyPreHandleEngine.
     */
    private var flutterEngine: FlutterEngine? = null
    // 会话期间最后一次EnterGameLobby执行的Router，用于authInfoChange等逻辑
    private var lastInitRouter: String = ""
    override fun onBind(intent: Intent): IBinder? {
        Logger.info("MeemoBGService", "flutterMain onBind ")
        return binder
    }

    /**
     * Delivers delayed retries scheduled by preHandleFlutter, with the route carried in msg.obj.
     * The retry goes through tryStartFlutterBgService, which always passes false on to
     * preHandleFlutter, so a retry that still finds Flutter unready queues nothing further.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == retryMessageWhat && msg.obj is String) {
                Logger.debug("MeemoBGService", "tryStartFlutterBGService When 15s time is up")
                tryStartFlutterBgService(this@MeemoBGService, msg.obj as String, false)
            }
        }
    }

    /**
     * Chosen once in onCreate. It decides whether a command is intercepted and whether Flutter
     * counts as ready.
     */
    private var preHandler: PreHandler? = null

    /**
     * Nothing in this class sets it back to false, so once true, preHandleFlutter never starts
     * another engine in this instance.
     */
    private var preHandled: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // Android runs onCreate before any onStartCommand, so handleCmd and preHandleFlutter
        // always see the pre-handler that was built here.
        preHandler = createPreHandler()
        preHandler?.init()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            super.onStartCommand(intent, flags, startId)
            Logger.info("MeemoBGService", "flutterMain onStartCommand ${intent?.action}")
            handleCmd(intent)
        } catch (e: Throwable) {
            Logger.info("MeemoBGService", "error: $e")
            e.printStackTrace()
        }
        // The return value is computed after the try, so even a failed command gets its sticky
        // mode. That mode comes from the new_sticky flag, which setSwitchFromConfig stores from
        // remote config.
        return if (KvStore.getBoolean("new_sticky")) {
            Service.START_STICKY
        } else {
            Service.START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending retry so the handler cannot start an engine after the service is
        // destroyed.
        handler.removeMessages(retryMessageWhat)
        Logger.info("MeemoBGService", "onDestroy")
    }

    override fun onUnbind(intent: Intent): Boolean {
        Logger.info("MeemoBGService", "onUnbind ")
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.i("MeemoBGService", "onLowMemory")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.i("MeemoBGService", "onTrimMemory:$level")
    }

    /**
     * Slice mode picks SlicePreHandler; the same build flag also shapes the engine shell args in
     * preHandleFlutter.
     */
    private fun createPreHandler(): PreHandler {
        if (BuildConfig.ENABLE_SLICE_MODE) {
            return SlicePreHandler(this)
        } else {
            return DefaultPreHandler(this)
        }
    }

    // 更新authInfo 返回authInfo是否有变化
    private fun checkAndUpdateAuthInfo(initRouter: String, from: String): Boolean {
        // lastInitRouter still holds the previous route at this point; callers assign the new one
        // only after this returns.
        val sdkSess = SdkSession.getInstance()
        val authInfoChange = sdkSess.isAuthChanged(lastInitRouter, initRouter)
        sdkSess.updateRoute(initRouter)
        Logger.debug(
            "MeemoBGService",
            "checkAndUpdateAuthInfoChange action:$from " +
                    "isChange:$authInfoChange openid:${sdkSess.getOpenid()} region:${sdkSess.getRegion()} lang:${sdkSess.getLang()}"
        )
        // Pushes the route to widgets on every call, whether or not it changed.
        AppWidgetHelper.sendSnsInfo(applicationContext, initRouter)
        try {
            if (authInfoChange) {
                // Config is re-requested only outside the lobby path and only when an earlier
                // route exists, so the first route of a session never triggers it. The lobby path
                // requests config itself in handleEnterGameLobby.
                if (from != "enter_game_lobby" && lastInitRouter.isNotEmpty()) {
                    // 凭证不同触发更新config
                    val manager = PBConfigMgr.get()
                    requestConfig(null, manager.getBoolean("force_req_config", true))
                }
                // code is 1 when an earlier route existed and 0 for the first route of the
                // session.
                if (PBConfigMgr.get().getBoolean("report_auth_change", false)) {
                    EventReporter.report(
                        "ei", hashMapOf(
                            "name" to "auth_change",
                            "scence" to from,
                            "code" to if (lastInitRouter.isNotEmpty()) "1" else "0"
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.exception("MeemoBGService", "", e)
        }
        // Errors in the config or report step are swallowed, and the change result is still
        // returned.
        return authInfoChange
    }

    /**
     * Re-runs pre-handling for the auth-change action and for handler retries. When preloading is
     * on, the engine starts only after assets load with code 0 and non-null info; a failed load
     * ends without any report.
     */
    private fun tryStartFlutterBgService(
        context: Context,
        initialRoute: String,
        preHandleMeemoDataOnly: Boolean
    ) {
        try {
            if (!AssetsPreloader.isEnabled()) {
                preHandleFlutter(this.applicationContext, initialRoute, false)
                return
            }
            preloadResources(this.applicationContext, object : AssetsLoadCallback {
                override fun onLoaded(
                    resultCode: Int,
                    detail: String?,
                    info: AssetsInfo?
                ) {
                    if (resultCode == 0 && info != null) {
                        Logger.debug("MeemoBGService", "assets loaded and read for tryStartFlutterBGService")
                        preHandleFlutter(
                            applicationContext,
                            initialRoute,
                            false
                        )
                    }
                }

            }, true)
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.exception("MeemoBGService", "", e)
        }
    }

    /**
     * Guards run in this order. An existing engine or preHandled stops everything. A not-ready
     * engine is reported and retried once after a delay, but only when preHandleMeemoDataOnly is
     * true. The pre_launch switch is checked last, so retries are queued even while it is off.
     */
    private fun preHandleFlutter(
        context: Context,
        initialRoute: String,
        preHandleMeemoDataOnly: Boolean
    ) {
        Logger.debug("MeemoBGService", "try start flutter BackgroundService")
        try {
            // The local copy lets the null check smart-cast the mutable field.
            val preHandler = preHandler
            if (flutterEngine != null || preHandled) {
                return Logger.debug(
                    "MeemoBGService",
                    "FlutterBackgroundService pre handle is in progress or has pre handle in current process"
                )
            }
            if (preHandler == null || !preHandler.isFlutterReady("")) {
                // Any earlier retry is cancelled before a new one is considered, so at most one
                // retry is ever pending.
                handler.removeMessages(retryMessageWhat)
                Logger.debug("MeemoBGService", "FlutterBackgroundService flutter is not available isReTry:$preHandleMeemoDataOnly")
                val map = HashMap<String, String>()
                map.put("reason", "flutter is not ready")
                map.put("is_reTry", if (preHandleMeemoDataOnly) "1" else "0")
                EventReporter.report("ei",
                    hashMapOf(
                        "name" to "unable_prehandle_flutter",
                        "desc" to map.toString()
                    )
                )
                if (preHandleMeemoDataOnly) {
                    // The route rides in msg.obj so the handler can pass it back. The delay comes
                    // from config, with retryDelayMs as the fallback.
                    val delay = PBConfigMgr.get().getLong("retry_fs_delay", retryDelayMs)
                    val msg = Message.obtain()
                    msg.what = retryMessageWhat
                    msg.obj = initialRoute
                    handler.sendMessageDelayed(msg, delay)
                }
                return
            }
            if (!PBConfigMgr.get().getBoolean("pre_launch", false)) {
                return Logger.debug(
                    "MeemoBGService",
                    "FlutterBackgroundService handleEnterGameLobby pre handle disable"
                )
            }
            Logger.debug("MeemoBGService", "start flutter BackgroundService ")
            // Clears a retry that may still be queued, so it cannot try to start a second engine
            // after this one.
            handler.removeMessages(retryMessageWhat)
            // Shell args are built from a blank Intent, so only the context and the slice-mode
            // flag affect them.
            val jitCacheShellArgs = ObbFileUtil.createShellArgs(
                context,
                Intent(),
                BuildConfig.ENABLE_SLICE_MODE
            )
                .toArray()
            flutterEngine = FlutterEngine(
                context,
                jitCacheShellArgs
            )
            // The flag is appended with &. For example, /lobby?openid=a becomes
            // /lobby?openid=a&startFlutterService=1, while a route without ? becomes
            // /lobby&startFlutterService=1.
            flutterEngine!!.navigationChannel.setInitialRoute("$initialRoute&startFlutterService=1")
            // Runs the Dart function startFlutterService from the app bundle instead of the
            // default entrypoint.
            flutterEngine!!
                .dartExecutor
                .executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(
                        FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                        "startFlutterService"
                    )
                )
            // Dart signals completion on this channel, and onPreloadComplete then destroys this
            // engine.
            MethodChannel(flutterEngine!!.dartExecutor, "com.sns/pre_handle_flutter")
                .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                    onPreloadComplete(this, call, result)
                }
        } catch (e: Throwable) {
            // Failures are logged and reported under preHandle_lobby_event, never rethrown.
            e.printStackTrace()
            Logger.error("MeemoBGService", "FlutterBackgroundService handleEnterGameLobby e=$e")
            val map = HashMap<String, String>()
            map.put(
                "desc",
                EventReporter.getStackTrace(e)
            )
            map.put("name", "preHandle_lobby_event")
            EventReporter.report("ei", map)
        }
    }

    /**
     * Reads from, type and scence as query parameters first. Any value still blank falls back to
     * getUrlParam when the raw URL contains that key followed by =, which covers URLs whose
     * parameters sit after // with no ?.
     */
    private fun parseLaunchSource(url: String?): Triple<String?, String?, String?> {
        val uri: Uri = Uri.parse(url)
        // 走query解析
        var from: String? = uri.getQueryParameter("from")
        var type: String? = uri.getQueryParameter("type")
        var scene: String? = uri.getQueryParameter("scence")
        // 走路径解析
        if (from.isNullOrBlank() && url != null && url.contains("from=")) {
            from = getUrlParam(url, "from")
        }
        if (type.isNullOrBlank() && url != null && url.contains("type=")) {
            type = getUrlParam(url, "type")
        }
        if (scene.isNullOrBlank() && url != null && url.contains("scence=")) {
            scene = getUrlParam(url, "scence")
        }
        Logger.debug("MeemoBGService", "launch from: from: " + from + " scene:" + scene + " url:" + url)
        return Triple(from, type, scene);
    }

    private fun getUrlParam(url: String, key: String): String? {
        return try {
            if (url.indexOf("?") >= 0) {
                val uri = Uri.parse(url)
                uri.getQueryParameter(key)
            } else {
                if (url.contains("=")) {
                    val startParams: Int = url.indexOf("//")
                    if (startParams < 0) return null
                    val params = url.subSequence(startParams + 2, url.length)
                    if (params.isEmpty()) return null
                    val kvs: List<String> = params.split("&")
                    for (kv in kvs) {
                        val ps: List<String> = kv.split("=")
                        if (ps.get(0) == key) {
                            return ps.get(1)
                        }
                    }
                    null
                } else {
                    null
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.exception("MeemoBGService", "", e)
            null
        }
    }

    private fun handleCmd(intent: Intent?) {
        if (null == intent) return
        val action = intent.action
        Logger.info("MeemoBGService", "handleCmd cmd=" + action)
        val preHandler = preHandler
        // An intercepting pre-handler consumes the command. Only the auth bookkeeping still runs,
        // for both the lobby and auth-change actions, and it is tagged enter_game_lobby so
        // checkAndUpdateAuthInfo never requests config here.
        if (preHandler != null && preHandler.intercept(intent)) {
            Log.e("MeemoBGService", "handleCmd is intercepted")
            try {
                if (action == "enter_game_lobby" || action == "auth_info_change") {
                    // The !! throws when the extra is missing, and the surrounding catch absorbs
                    // it.
                    val initialRoute = intent.getStringExtra("init_router")!!
                    checkAndUpdateAuthInfo(initialRoute, "enter_game_lobby")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return
        }
        when (action) {
            "enter_game_lobby" -> {
                // A missing init_router throws here. The exception reaches the catch in
                // onStartCommand, and the rest of the lobby handling is skipped.
                val initialRoute = intent.getStringExtra("init_router")!!
                // Tagged enter_game_lobby so no config request fires here; handleEnterGameLobby
                // requests config further down.
                checkAndUpdateAuthInfo(initialRoute, "enter_game_lobby")
                // Assigned after the auth check, because that check needs the previous route.
                lastInitRouter = initialRoute
                ConchDownloader.init(applicationContext)
                ConchDownloader.startDownload()
                if (AppWidgetHelper.isWidgetSupported(applicationContext)) {
                    AppWidgetHelper.prepareWidgets(applicationContext)
                }
                try {
                    // Sent at most once per day, because TimestampCallback records the time under
                    // last_report_install_time only after a successful send.
                    val lastReported = KvStore.getLong("last_report_install_time")
                    val conf = PBConfigMgr.get()
                    if (conf.getBoolean("report_installed_widget", false) && !DateUtils.isToday(lastReported)
                    ) {
                        val widgetStatus = AppWidgetHelper.getWidgetStatus(applicationContext)
                        // A status of -1 from getWidgetStatus skips the report.
                        if (widgetStatus != -1) {
                            // Available storage is divided by 1048576 before formatting; for
                            // example, 524288000 becomes 500.0.
                            val free =
                                SizeFormatter.format(1.0 * AppInfo.getAvailableStorage() / (1024 * 1024))
                            val desc = AppInfo.getStorageDesc()
                            EventReporter.report("ei", hashMapOf(
                                "name" to "installed_widget",
                                "type" to widgetStatus.toString(),
                                "code" to free,
                                "desc" to desc
                            ), callback = TimestampCallback("last_report_install_time"))
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Logger.exception("MeemoBGService", "", e)
                }

                // 记录用户点击请求来源
                try {
                    val url: String? = intent.getStringExtra("url")
                    val pvTriple = parseLaunchSource(url)
                    val from: String? = pvTriple.first
                    val type: String? = pvTriple.second
                    val scene: String? = pvTriple.third
                    val uri: Uri = Uri.parse(url)
                    var status: String? = uri.getQueryParameter("status")
                    val subType: String? = uri.getQueryParameter("subType")
                    if (from == "app_widget") {
                        // For widget types 1 and 2, the reported extra is subType instead of
                        // status; for example, ...&type=2&subType=3 reports extra 3. A null status
                        // is reported as the text null via toString.
                        if (type == "1" || type == "2")
                            status = subType // widget状态参数在子类型里
                        EventReporter.report("ei", hashMapOf(
                            "name" to "launch_from_widget",
                            "type" to (type ?: ""),
                            "scence" to (scene ?: ""),
                            "extra" to status.toString()
                        ))
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                // With preloading off, config and pre-handling start at once. Otherwise they wait
                // for assets, and a failed load reports sdk_pre_init_failed with the time since
                // session start and stops there.
                if (!AssetsPreloader.isEnabled()) {
                    handleEnterGameLobby(applicationContext, initialRoute)
                    return
                }
                preloadResources(this.applicationContext, object : AssetsLoadCallback {
                    override fun onLoaded(
                        resultCode: Int,
                        detail: String?,
                        info: AssetsInfo?
                    ) {
                        if (resultCode != 0 || info == null) {
                            EventReporter.report("ei", hashMapOf(
                                "name" to "sdk_pre_init_failed",
                                "duration" to "${System.currentTimeMillis() - SdkSession.getInstance().getStartTime()}"
                            ))
                            Logger.error(
                                "MeemoSDK",
                                "preInit failed: $resultCode $detail"
                            )
                            // 初始化资源文件失败
                        } else {
                            handleEnterGameLobby(applicationContext, initialRoute)
                        }
                    }

                }, true)
            }
            "auth_info_change" -> {
                // Unlike the lobby path, a missing route is skipped quietly.
                val initialRoute = intent.getStringExtra("init_router")
                if (initialRoute != null) {
                    val authInfoChange = checkAndUpdateAuthInfo(initialRoute, "auth_info_change")
                    lastInitRouter = initialRoute
                    Log.d("MeemoBGService", "authInfoChange:$authInfoChange")
                    if (authInfoChange) { // 如果有改变就更新preHandle的资源和引擎
                        // Only a changed route retries pre-handling. Even then, preHandleFlutter
                        // returns early if an engine exists or pre-handling already finished.
                        tryStartFlutterBgService(applicationContext, initialRoute, false);
                    }
                }
            }
            "launch_club" -> {
                val initialRoute = intent.getStringExtra("init_router")
                // A missing route is passed on as empty text.
                launchClub(applicationContext, initialRoute ?: "")
                DownloadHelper.onClubLaunched()
            }
            "game_start" -> {
                // The boolean is read under the init_router key, and true closes an open video
                // window.
                val popupWidget = intent.getBooleanExtra("init_router", false)
                closeVideoWindowIf(applicationContext, popupWidget) // 子窗口如果有打开的情况如立马关闭
                // Downloads stop on game start unless stopDownloadWhenGameStart was stored as
                // false.
                if (KvStore.getBoolean("stopDownloadWhenGameStart", true)) {
                    AssetsLoader.getInstance().stopDownload()
                }
            }
            "sns.action.CLOSE_PIP" -> {
                closeVideoWindow(applicationContext)
            }
            "logout" -> {
                handleGameLogout(applicationContext)
            }
            "stop_service" -> {
                // Stops only when SdkSession counts nothing running; otherwise the command is
                // ignored.
                if (SdkSession.getInstance().getRunningCount() == 0) {
                    Log.d("MeemoBGService", "stop service:${Process.myPid()}")
                    stopSelf()
                }
            }
            "self_kill" -> {
                if (SdkSession.getInstance().getRunningCount() == 0) {
                    Log.d("MeemoBGService", "kill process:${Process.myPid()}")
                    // Under the same zero-count guard, this kills the whole process rather than
                    // just the service.
                    Process.killProcess(Process.myPid())
                }
            }
            "widget_launch_game" -> {
                try {
                    val url = intent.getStringExtra("url")
                    // Three guards run before reporting: a non-blank url, stored widget info, and
                    // the new_widget_launch config switch. If any one fails, the method returns.
                    if (url.isNullOrBlank()) {
                        Logger.warn("MeemoBGService", "widget_launch_game url is null, return")
                        return
                    }
                    val widgetInfo = AppWidgetHelper.getLastWidgetInfo()
                    if (widgetInfo.isNullOrBlank()) {
                        Logger.warn(
                            "MeemoBGService",
                            "widget_launch_game event starts, but sns info is null, return"
                        )
                        return
                    }
                    val conf = PBConfigMgr.get()
                    if (!conf.getBoolean("new_widget_launch", false)) {
                        Logger.warn("MeemoBGService", "widget_launch_game new_widget_launch is false, return")
                        return
                    }
                    val pvTriple = parseLaunchSource(url)
                    val from: String? = pvTriple.first
                    val type: String? = pvTriple.second
                    val scene: String? = pvTriple.third
                    Logger.error("MeemoBGService", "widget_launch_game launch from " + from + " " + type + " " + scene)
                    // widget事件的聚合上报
                    if (from == "app_widget") {
                        EventReporter.report("ei", hashMapOf(
                            "name" to "new_launch_from_widget",
                            "type" to (type ?: ""),
                            "scence" to (scene ?: "")
                        ))
                    }
                } catch (e: Throwable) {
                    Logger.exception("MeemoBGService", "", e)
                    e.printStackTrace()
                }

            }
            "pin_widget_request" -> {
                val initRouter = intent.getStringExtra("init_router")
                // Defaults to the friend widget ordinal when the extra is absent.
                val type = intent.getIntExtra("game_req_widget_type", WidgetType.TYPE_FRIEND.ordinal)
                try {
                    val conf = PBConfigMgr.get()
                    // no_event defaults to true. With it on, a route containing openid in any case
                    // is sent to the widgets.
                    val saveUserInfoCfg = conf.getBoolean("no_event", true)
                    Logger.debug("MeemoBGService", "saveUserInfo:$saveUserInfoCfg")
                    if (initRouter != null && initRouter.contains("env=0")) {
                        Log.d("MeemoBGService", "ACTION_REQ_INSTALL_WIDGET type:$type initRouter:$initRouter")
                    }
                    if (saveUserInfoCfg
                        && initRouter != null && initRouter.contains("openid", true)) {
                        AppWidgetHelper.sendSnsInfo(applicationContext, initRouter)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Logger.exception("MeemoBGService", "pin_widget_request", e)
                }

                // Only TYPE_PK maps to the PK widget class and type; every other value, including
                // unknown ones, falls back to the large friend widget.
                val widgetClass = if (type == WidgetType.TYPE_PK.ordinal) {
                    MeemoPopularVSWidget::class.java
                } else {
                    MeemoAppLargeWidget::class.java
                }
                val appWidgetType = if (type == WidgetType.TYPE_PK.ordinal) {
                    AppWidgetHelper.AppWidgetType.PK.ordinal
                } else {
                    AppWidgetHelper.AppWidgetType.ONLINE_FRIEND.ordinal
                }
                try {
                    // Widget pinning and the game_install_widget report happen only on Android O
                    // and later; older versions do nothing here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val conf = PBConfigMgr.get()
                        val reqPerm = conf.getBoolean("req_perm_before_pin_widget", false)
                        val restored = AppWidgetHelper.hasAppWidgetInstalled(applicationContext)
                        Logger.info("MeemoBGService", "reqPerm:$reqPerm")
                        val manuCfg = conf.getString("widget_guide_manu", "[\"infinix\",\"tecno\",\"vivo\"]")
                        Logger.info("MeemoBGService", "reqPerm:$reqPerm manu:${Build.MANUFACTURER} launchWidgetGuideCfg:$manuCfg")
                        // Order matters here. restoreWidgetIds with the manufacturer list is tried
                        // first, then an installed widget together with
                        // req_perm_before_pin_widget. Either one opens the guide; otherwise an
                        // update broadcast goes to the chosen widget class.
                        if (AppWidgetHelper.restoreWidgetIds(manuCfg)) {
                            launchWidgetGuide(extractOpenidQuery(initRouter))
                        } else if (restored && reqPerm) {
                            launchWidgetGuide(extractOpenidQuery(initRouter))
                        } else {
                            AppWidgetHelper.sendUpdateBroadcast(applicationContext, widgetClass, appWidgetType)
                        }

                        // Reported for every request on O and later, whichever branch ran.
                        EventReporter.report(
                            "ei",
                            hashMapOf(
                                "name" to "game_install_widget",
                                "type" to type.toString()
                            )
                        )
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Logger.exception("MeemoBGService", "", e)
                }
            }
        }
    }

    /**
     * Returns the raw encoded query of a route that mentions openid in any case; for example,
     * /lobby?openid=abc&region=1 gives openid=abc&region=1. Without openid, with no query, or on a
     * parse error, it returns the widget placeholder text or empty text.
     */
    private fun extractOpenidQuery(url: String?): String {
        var encodedQuery = "";
        try {
            if (!TextUtils.isEmpty(url) && url != null && url.contains("openid", true)) {
                val uri: Uri = Uri.parse(url)
                encodedQuery = uri.encodedQuery ?: ""
                Logger.debug("MeemoBGService", "pin_widget_request initialRoute:${url}\n query:${encodedQuery}")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.exception("MeemoBGService", "initialRoute parse", e)
        }
        return if (TextUtils.isEmpty(encodedQuery)) {
            AppWidgetHelper.getPlaceholderText() ?: ""
        } else {
            encodedQuery
        }
    }

    private fun launchWidgetGuide(q: String) {
        // The query is appended after needPerm=1; for example, q openid=abc gives
        // /add_widget_guide?&needPerm=1&openid=abc, and an empty q leaves a trailing &.
        val initialRouteFix = "/add_widget_guide?&needPerm=1&$q"
        Logger.debug(
            "MeemoBGService",
            "pin_widget_request hasOpenid:${initialRouteFix.contains("openid", true)} hasTicket:${
                initialRouteFix.contains(
                    "ticket",
                    true
                )
            } finalInitialRoute:$initialRouteFix"
        )
        MeemoSDK.launchClub(
            applicationContext,
            initialRouteFix
        )
    }

    /**
     * Records the route in the session first, so the report's ticket, scene, path and first-launch
     * fields describe this launch. The pre-handle engine is destroyed before the club opens,
     * either directly or after a successful asset load. A failed load reports launch_sdk_failed
     * and opens nothing.
     */
    private fun launchClub(context: Context, initialRoute: String) {
        try {
            val sdkSess = SdkSession.getInstance()
            sdkSess.updateRoute(initialRoute)
            val map = HashMap<String, String>()
            map.put("ticket", if (sdkSess.hasTicket()) "1" else "0")
            map.put("game_scene", sdkSess.getGameScene())
            map.put("path", sdkSess.getPath())
            if (PBConfigMgr.get().isSwitchOn(SwitchBit.LAUNCH_SDK_START)) {
                EventReporter.report("ei", hashMapOf(
                    "name" to "launch_sdk_start",
                    "openid" to sdkSess.getOpenid(),
                    "desc" to Gson().toJson(map).toString(),
                    "duration" to "${System.currentTimeMillis() - sdkSess.getStartTime()}",
                    "type" to if (sdkSess.isFirstLaunch()) "1" else "0"
                ))
            }
            if (!AssetsPreloader.isEnabled()) {
                destroyPreHandleEngine()
                MeemoSDK.launchClubWithAssets(initialRoute, context, null)
                return
            }
            // Called without sliceLoad, so the default false applies, unlike the lobby and auth
            // paths.
            preloadResources(context, object : AssetsLoadCallback {
                override fun onLoaded(
                    resultCode: Int,
                    detail: String?,
                    info: AssetsInfo?
                ) {
                    if (resultCode != 0 || info == null) {
                        EventReporter.report("ei", hashMapOf(
                            "name" to "launch_sdk_failed",
                            "duration" to "${System.currentTimeMillis() - SdkSession.getInstance().getStartTime()}"
                        ))
                        Logger.error(
                            "MeemoSDK",
                            "launchSdk failed: $resultCode $detail"
                        )
                        // 初始化资源文件失败
                    } else {
                        destroyPreHandleEngine()
                        MeemoSDK.launchClubWithAssets(
                            initialRoute,
                            context,
                            info
                        )
                    }
                }

            })
        } catch (e: Throwable) {
            // Any failure thrown while setting up the launch is reported with its stack trace and
            // the time since session start.
            EventReporter.report("ei", hashMapOf(
                "name" to "launch_sdk_exception",
                "duration" to "${System.currentTimeMillis() - SdkSession.getInstance().getStartTime()}",
                "desc" to EventReporter.getStackTrace(e)
            ))
            Log.e("MeemoSDK", "startActivity: e=$e")
        }
    }

    /**
     * Copies a fixed set of flags from remote config into KvStore; an empty map keeps the previous
     * values.
     */
    private fun setSwitchFromConfig(data: Map<Any, String>) {
        if (data.isEmpty()) return
        saveSwitch("meemo_library_injector", data)
        saveSwitch("req_cfg_first", data)
        saveSwitch("report_installed_widget", data)
        saveSwitch("new_bind_flag", data)
        saveSwitch("fix_parse_ts", data)
        saveSwitch("new_sticky", data)
        saveSwitch("debugLog", data)
    }

    private fun saveSwitch(
        key: String,
        data: Map<Any, String>
    ) {
        // Only 1 or true count as on. Any other value, or a missing key, stores false; for
        // example, new_sticky=0 and an absent new_sticky both clear the flag.
        KvStore.putBoolean(key, data[key] == "1" || data[key] == "true")
    }

    /**
     * todayReqConfig tells the manager whether config was already fetched today, based on
     * get_conf_ts. The inner callback passes every result to call, even failure codes, and stores
     * switches only for a non-empty map.
     */
    private fun requestConfig(call: ConfigCallback? = null, force: Boolean) {
        val todayReqConfig: Boolean
        if (DateUtils.isToday(KvStore.getLong("get_conf_ts"))) {
            Logger.warn("MeemoBGService", "not widget user or get Config today")
            todayReqConfig = true
        } else {
            todayReqConfig = false
        }
        val manager = PBConfigMgr.get()
        val request = PBConfigProtocol.ClientKVReq()
        manager.requestConfig(
            request,
            object : ConfigCallback {
                override fun onConfig(code: Int, map: Map<Any, String>) {
                    if (code == 0 && map.isNotEmpty()) {
                        if (!(AppWidgetHelper.isWidgetSupported(applicationContext))) {
                            //如果是至少有一个桌面组件的用户，今天还可以重新再拉一遍Config
                            KvStore.putLong("get_conf_ts", System.currentTimeMillis())
                        }
                    }
                    call?.onConfig(code, map)
                    if (map.isEmpty()) return
                    Logger.info("MeemoBGService", "requestConfig get config code:$code forceRequest:$force")
                    setSwitchFromConfig(map)
                }

            },
            force,
            todayReqConfig
        )

    }

    private fun closeVideoWindowIf(context: Context, popupWidget: Boolean) {
        if (popupWidget) {
            closeVideoWindow(context)
        }
    }

    private fun closeVideoWindow(context: Context) {
        // Nothing is closed unless MeemoSDK reports the game running.
        if (!MeemoSDK.isGameRunning(context)) {
            Log.d("MeemoSDK", "closeVideoWindow club is not running");
            return;
        }
        VideoWindowManager.getInstance(this.applicationContext).close();
    }

    /**
     * Requests config without forcing, and only a non-empty result continues, so an empty map
     * skips both pre-handling and warm-up. preHandleFlutter gets true here, the only caller that
     * passes true, so this is the only path that can queue a retry.
     */
    private fun handleEnterGameLobby(context: Context, initialRoute: String) {
        requestConfig(object : ConfigCallback {
            override fun onConfig(code: Int, map: Map<Any, String>) {
                if (map.isNotEmpty()) {
                    val preWarmEngine = EngineWarmer.isEnabled()
                    Logger.info("MeemoBGService", "handleEnterGameLobby get config code:$code preWarmEngine:$preWarmEngine")
                    preHandleFlutter(context, initialRoute, true)
                    if (preWarmEngine) {
                        EngineWarmer.warmUp(applicationContext, initialRoute)
                    }
                    // The speed test runs only when config carries test_download_speed, and that
                    // value is handed over unchanged.
                    if (map.get("test_download_speed") != null) {
                        DownloadHelper.testDownloadSpeed(
                            context.applicationContext,
                            map.get("test_download_speed")!!
                        )
                    }
                }
            }

        }, false)
    }

    private fun handleGameLogout(context: Context) {
        try {
            Log.e("MeemoBGService", "handleGameLogout  ")
            // Sends an empty route to the widgets on logout.
            AppWidgetHelper.sendSnsInfo(context, "")
            EventReporter.report("customPerf", hashMapOf(
                "name" to "game_logout",
                "openid" to SdkSession.getInstance().getOpenid()
            ))
        } catch (e: Throwable) {
            Log.e("MeemoBGService", "handleGameLogout stopSelf: e=$e")
        }
    }

    /**
     * Clears any queued retry first so no engine is started after teardown, and sets preHandled so
     * preHandleFlutter will not create a new one. The duration report is sent only when an engine
     * existed.
     */
    private fun destroyPreHandleEngine() {
        try {
            handler.removeMessages(retryMessageWhat)
            val now = System.currentTimeMillis()
            flutterEngine?.destroy()
            if (flutterEngine != null) {
                EventReporter.report("ei", hashMapOf(
                    "name" to "launch_flutter_destroy",
                    "duration" to "${System.currentTimeMillis() - now}"
                ))
                Logger.info(
                    "MeemoBGService",
                    "FlutterBackgroundService launchMeemoUI destroy pre handle engine cost:${System.currentTimeMillis() - now}ms"
                )
            }
            // Cleared even when no engine existed.
            flutterEngine = null
            preHandled = true
        } catch (e: Throwable) {
            EventReporter.report("ei", hashMapOf(
                "name" to "flutter_destroy_exception",
                "duration" to "${System.currentTimeMillis() - SdkSession.getInstance().getStartTime()}",
                "desc" to EventReporter.getStackTrace(e)
            ))
            Logger.error("MeemoSDK", "handleLaunchClub FlutterBackgroundService engine destroy error: $e")
        }
    }


}
