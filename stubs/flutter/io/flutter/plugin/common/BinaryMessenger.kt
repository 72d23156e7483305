// Stand-in for the Flutter engine (stubs/): no codec and no Dart. The messenger keeps each
// channel's handler, and the Dart side (a test) reaches them through the calls below.
package io.flutter.plugin.common

interface BinaryMessenger {
    val handlers: MutableMap<String, Any>

    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        (handlers[channel] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), result)
    }

    fun listenFromDart(channel: String, sink: EventChannel.EventSink) {
        (handlers[channel] as EventChannel.StreamHandler).onListen(null, sink)
    }

    fun cancelFromDart(channel: String) {
        (handlers[channel] as EventChannel.StreamHandler).onCancel(null)
    }
}
