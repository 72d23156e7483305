package com.alletia.flutter.im

/**
 * The club screen's slide in and out.
 */
object TransitionAnim {
    val enter = R.anim.club_enter
    val exit = R.anim.club_exit
}
