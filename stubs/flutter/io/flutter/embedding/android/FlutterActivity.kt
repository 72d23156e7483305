// Stand-in for the Flutter engine (stubs/): the host screen's part of Flutter's activity. It takes
// the engine the subclass provides or makes one from the shell args, lets the subclass configure
// it, and reports the first frame. At onStart an engine not yet running Dart gets its initial route
// from the intent (the "route" extra, else the data URI's path and query, else "/") and then runs
// its entrypoint. It destroys only an engine it made.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.view.FlutterView

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private var ownsEngine = false

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provided = provideFlutterEngine(this)
        ownsEngine = provided == null
        val engine = provided ?: FlutterEngine(this, getFlutterShellArgs().toArray())
        flutterEngine = engine
        configureFlutterEngine(engine)
        (this as? FlutterView.FirstFrameListener)?.onFirstFrame()
    }

    override fun onStart() {
        super.onStart()
        val engine = flutterEngine ?: return
        if (engine.dartExecutor.entrypoint != null) return
        val data = intent.data
        val deepLink = data?.path?.let { path ->
            (path.ifEmpty { "/" }) + (data.encodedQuery?.let { "?$it" } ?: "")
        }
        engine.navigationChannel.setInitialRoute(intent.getStringExtra("route") ?: deepLink ?: "/")
        engine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main")
        )
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    open fun getFlutterShellArgs(): FlutterShellArgs = FlutterShellArgs.fromIntent(intent)

    override fun onDestroy() {
        super.onDestroy()
        if (ownsEngine) flutterEngine?.destroy()
    }

    class NewEngineIntentBuilder(private val activityClass: Class<out FlutterActivity>) {
        private var route = "/"
        private var mode = FlutterActivityLaunchConfigs.BackgroundMode.opaque

        fun initialRoute(initialRoute: String) = apply { route = initialRoute }

        fun backgroundMode(backgroundMode: FlutterActivityLaunchConfigs.BackgroundMode) = apply { mode = backgroundMode }

        fun build(context: Context): Intent =
            Intent(context, activityClass).putExtra("route", route).putExtra("background_mode", mode.name)
    }
}
