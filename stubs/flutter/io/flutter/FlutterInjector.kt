// Stand-in for the Flutter engine (stubs/): the app's asset bundle locator, nothing more.
package io.flutter

class FlutterInjector private constructor() {

    fun flutterLoader(): FlutterLoader = FlutterLoader()

    class FlutterLoader {
        fun findAppBundlePath(): String = "flutter_assets"
    }

    companion object {
        private val injector = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = injector
    }
}
