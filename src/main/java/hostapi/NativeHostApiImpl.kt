/*
 * Binds NativeHostApi to the club screen and adds no behaviour.
 */
package hostapi

import com.alletia.flutter.im.SNSFlutterActivity

class NativeHostApiImpl(private val activity: SNSFlutterActivity) : NativeHostApi
