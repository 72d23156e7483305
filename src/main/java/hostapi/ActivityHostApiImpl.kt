/*
 * Passes Dart's orientation lock calls on to the club screen activity.
 */
package hostapi

import com.alletia.flutter.im.SNSFlutterActivity

class ActivityHostApiImpl(private val activity: SNSFlutterActivity) : ActivityHostApi {
    override fun setOrientationLock(lock: Boolean) {
        activity.setOrientationLock(lock)
    }
}
