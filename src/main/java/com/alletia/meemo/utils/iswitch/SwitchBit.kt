package com.alletia.meemo.utils.iswitch

/**
 * Bits of the config's switch mask, by ordinal: SNS_ON_CREATE is bit 0.
 */
enum class SwitchBit {
    SNS_ON_CREATE,
    SNS_ACTIVITY,
    PRE_HANDLE_FLUTTER_DESTROY,
    NET_METRICS,
    LAUNCH_SDK_START
}
