/*
 * Notified of a position update given as dx and dy.
 */
package listener

interface PositionUpdateListener {
    fun onPositionUpdate(dx: Float, dy: Float)
}
