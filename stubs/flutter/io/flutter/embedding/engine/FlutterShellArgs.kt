// Stand-in for the Flutter engine (stubs/): the engine's command-line switches.
package io.flutter.embedding.engine

import android.content.Intent

class FlutterShellArgs(args: List<String>) {
    private val args = LinkedHashSet(args)

    fun add(arg: String) {
        args.add(arg)
    }

    fun toArray(): Array<String> = args.toTypedArray()

    companion object {
        // Only dart-flags is read here; Flutter's version also reads other extras.
        @JvmStatic
        fun fromIntent(intent: Intent): FlutterShellArgs =
            FlutterShellArgs(listOfNotNull(intent.getStringExtra("dart-flags")?.let { "--dart-flags=$it" }))
    }
}
