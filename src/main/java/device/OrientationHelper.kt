package device

import android.content.Context
import android.provider.Settings
import android.view.OrientationEventListener

/**
 * The system auto-rotate setting and the device's orientation sensor.
 */
object OrientationHelper {
    private var sensorListener: OrientationEventListener? = null

    fun isAutoRotateOn(context: Context): Boolean =
        Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1

    abstract class OrientationListener {
        /** The angle snapped to 0, 90, 180 or 270, or ORIENTATION_UNKNOWN when flat. */
        abstract fun onOrientationChanged(orientation: Int)
    }

    /**
     * Listens for the screen's listener; the sensor runs between onResume and onPause.
     */
    fun register(context: Context, listener: OrientationListener) {
        sensorListener?.disable()
        sensorListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                listener.onOrientationChanged(
                    if (orientation == ORIENTATION_UNKNOWN) orientation else (orientation + 45) / 90 % 4 * 90
                )
            }
        }
    }

    fun onResume() {
        sensorListener?.enable()
    }

    fun onPause() {
        sensorListener?.disable()
    }

    fun release() {
        sensorListener?.disable()
        sensorListener = null
    }
}
