package hostapi

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * The club screen's host API for Dart; it has no methods yet, so every call is not implemented.
 */
interface NativeHostApi {
    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: NativeHostApi?) {
            MethodChannel(binaryMessenger, "hostapi.NativeHostApi").setMethodCallHandler(
                api?.let { MethodChannel.MethodCallHandler { _, result -> result.notImplemented() } }
            )
        }
    }
}
