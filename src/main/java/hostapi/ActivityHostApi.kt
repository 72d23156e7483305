package hostapi

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * The club screen's host API for Dart: Flutter unlocks the screen's orientation through
 * setOrientationLock; any other call is not implemented.
 */
interface ActivityHostApi {
    fun setOrientationLock(lock: Boolean)

    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: ActivityHostApi?) {
            MethodChannel(binaryMessenger, "hostapi.ActivityHostApi").setMethodCallHandler(
                api?.let {
                    MethodChannel.MethodCallHandler { call, result ->
                        if (call.method == "setOrientationLock") {
                            api.setOrientationLock(call.arguments as Boolean)
                            result.success(null)
                        } else {
                            result.notImplemented()
                        }
                    }
                }
            )
        }
    }
}
