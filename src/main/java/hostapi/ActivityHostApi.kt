package hostapi

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * The club screen's host API for Dart; it has no methods yet, so every call is not implemented.
 */
interface ActivityHostApi {
    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: ActivityHostApi?) {
            MethodChannel(binaryMessenger, "hostapi.ActivityHostApi").setMethodCallHandler(
                api?.let { MethodChannel.MethodCallHandler { _, result -> result.notImplemented() } }
            )
        }
    }
}
