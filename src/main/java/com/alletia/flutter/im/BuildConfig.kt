package com.alletia.flutter.im

object BuildConfig {
    /** False: Flutter's library ships in the app, not sliced out of the OBB. */
    const val ENABLE_SLICE_MODE = false
}
