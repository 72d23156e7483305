/*
 * A FrameLayout overlay that turns a drag into step-by-step position deltas for a
 * PositionUpdateListener and turns a short press and release into a click. dispatchTouchEvent
 * records where the finger went down and reports the change since the previous event on each move.
 * On release it compares the finger's position with the press point. DOWN and MOVE still reach the
 * children, but UP never does.
 */
package com.alletia.flutter.pip.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import listener.PositionUpdateListener

import kotlin.math.abs

class CoverView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Last finger position in screen coordinates, updated after every move so each delta covers
     * one event rather than the whole drag.
     */
    private var lastRawX = 0f
    private var lastRawY = 0f
    /**
     * Press position, kept for the whole gesture so release can tell a tap from a drag.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    private var positionListener: PositionUpdateListener? = null

    init {
        // View.setOnClickListener marks the view clickable even when the listener is null.
        setOnClickListener(null)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastRawX = event.rawX
                lastRawY = event.rawY
                downRawX = event.rawX
                downRawY = event.rawY
            }

            // Raw screen coordinates keep the delta correct while the view itself is being moved;
            // e.g. previous (100, 200), now (104, 195) gives the listener (4, -5).
            MotionEvent.ACTION_MOVE -> {
                val tmpRawX = event.rawX
                val tmpRawY = event.rawY
                val deltaX = tmpRawX - lastRawX
                val deltaY = tmpRawY - lastRawY
                positionListener?.onPositionUpdate(deltaX, deltaY)
                lastRawX = tmpRawX
                lastRawY = tmpRawY
            }

            MotionEvent.ACTION_UP -> {
                val rawX = event.rawX
                val rawY = event.rawY
                // Under 3 px on both axes counts as a tap: down at (50, 50) and up at (52, 51)
                // clicks, up at (53, 50) does not; neither branch lets UP reach the children.
                if (abs(rawX - downRawX) < 3 && abs(rawY - downRawY) < 3) {
                    performClick()
                    return false
                }
                // 不传递 UP 事件到底层
                return true
            }

        }

        // DOWN, MOVE and every other action, such as CANCEL, go through normal dispatch to the
        // children.
        return super.dispatchTouchEvent(event)
    }

    /**
     * Replaces any earlier listener; with none set, moves are still tracked but not reported.
     */
    fun setOnPositionUpdateListener(onPositionUpdateListener: PositionUpdateListener) {
        this.positionListener = onPositionUpdateListener
    }
}
