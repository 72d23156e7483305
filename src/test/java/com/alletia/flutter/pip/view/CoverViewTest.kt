/*
 * Checks that CoverView reports a drag as deltas between successive touch points and treats a
 * small move as a click. Down at 10,10 and moves to 20,15 and then 25,15 give the deltas (10,5)
 * and (5,0), with no click. A down at 50,50 released at 52,48 makes no move and one click.
 */
package com.alletia.flutter.pip.view

import android.view.MotionEvent
import listener.PositionUpdateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoverViewTest {
    @Test
    fun movesReportTheirDeltaAndATapClicks() {
        val view = CoverView(RuntimeEnvironment.getApplication())
        val deltas = ArrayList<Pair<Float, Float>>()
        view.setOnPositionUpdateListener(object : PositionUpdateListener {
            override fun onPositionUpdate(dx: Float, dy: Float) {
                deltas.add(dx to dy)
            }
        })
        var clicks = 0
        view.setOnClickListener { clicks++ }
        fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 20f, 15f)
        touch(MotionEvent.ACTION_MOVE, 25f, 15f)
        assertTrue(touch(MotionEvent.ACTION_UP, 25f, 15f))
        assertEquals(listOf(10f to 5f, 5f to 0f), deltas)
        assertEquals(0, clicks)

        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        // The tap's up event returns false, while the drag's up returned true.
        assertFalse(touch(MotionEvent.ACTION_UP, 52f, 48f))
        assertEquals(1, clicks)
    }
}
