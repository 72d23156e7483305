// Stand-in for the Flutter engine (stubs/): launch options of a Flutter screen.
package io.flutter.embedding.android

class FlutterActivityLaunchConfigs {
    enum class BackgroundMode { opaque, transparent }
}
