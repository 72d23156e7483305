/*
 * Exposes the pre_warm_engine config flag and a warmUp that builds and starts a Flutter engine on
 * a route before the club screen opens. The engine is then handed to FlutterEngineManager.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.content.Intent
import com.alletia.flutter.im.BuildConfig
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

object EngineWarmer {
    fun isEnabled(): Boolean = PBConfigMgr.get().getBoolean("pre_warm_engine", false)

    /**
     * Starts an engine on the route ahead of the club screen, once, for FlutterEngineManager.
     */
    fun warmUp(context: Context, route: String) {
        // Only one engine is kept: while one is stored, warmUp returns at once.
        if (FlutterEngineManager.isEngineReady()) return
        // The shell args come from ObbFileUtil, built from an empty Intent and the slice-mode
        // flag.
        val engine = FlutterEngine(
            context,
            ObbFileUtil.createShellArgs(context, Intent(), BuildConfig.ENABLE_SLICE_MODE).toArray()
        )
        // The initial route must be set before the Dart entrypoint runs; otherwise main starts on
        // the default route.
        engine.navigationChannel.setInitialRoute(route)
        engine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main")
        )
        FlutterEngineManager.setEngine(engine)
    }
}
