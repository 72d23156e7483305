// Stand-in for the Flutter engine (stubs/): records the entrypoint instead of running Dart, and is
// the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger {
    override val handlers = HashMap<String, Any>()
    var entrypoint: DartEntrypoint? = null
        private set

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        entrypoint = dartEntrypoint
    }

    val binaryMessenger: BinaryMessenger
        get() = this

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)
}
