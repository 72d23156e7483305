// Stand-in for the Flutter engine (stubs/): a method call from Dart.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
