// Stand-in for the Flutter engine (stubs/): runs no Dart. It keeps the initial route, the Dart
// entrypoint and the channel handlers, and registers the app's plugins as Flutter does.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterEngine(context: Context, dartVmArgs: Array<String>?) {
    private val applicationContext: Context = context.applicationContext
    val dartExecutor = DartExecutor()
    val navigationChannel = NavigationChannel()
    val plugins = Plugins()
    var destroyed = false
        private set

    init {
        live.add(this)
        // Flutter finds the app's generated registrant by name and hands it the engine.
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, this)
        } catch (e: ClassNotFoundException) {
        }
    }

    fun destroy() {
        plugins.detachAll()
        destroyed = true
        live.remove(this)
    }

    class NavigationChannel {
        var route: String? = null
            private set

        fun setInitialRoute(initialRoute: String) {
            route = initialRoute
        }
    }

    inner class Plugins {
        private val attached = ArrayList<FlutterPlugin>()
        private val binding get() = FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor)

        fun add(plugin: FlutterPlugin) {
            attached.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        internal fun detachAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }

    companion object {
        /** Engines not yet destroyed, in creation order: where the Dart side finds them. */
        val live = ArrayList<FlutterEngine>()
    }
}
