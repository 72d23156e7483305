package io.flutter.plugins

import com.alletia.meemo.deviceinfo.DeviceInfoPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's Flutter plugins; Flutter hands every engine it creates to registerWith.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(DeviceInfoPlugin())
    }
}
