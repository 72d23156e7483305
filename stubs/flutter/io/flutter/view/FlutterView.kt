// Stand-in for the Flutter engine (stubs/): only the first-frame listener of Flutter's view.
package io.flutter.view

class FlutterView {
    interface FirstFrameListener {
        fun onFirstFrame()
    }
}
