package testing

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import clubbackend.ClubBackend
import com.alletia.flutter.im.MeemoBGService
import com.alletia.meemo.utils.net.CoreNet
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/**
 * Runs each test against the backend stand-in, with the app as the manifest starts it.
 */
abstract class ClubTest {
    lateinit var backend: ClubBackend
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        backend = ClubBackend().start()
        CoreNet.instance.setEnv(2)
        // Robolectric's wall clock starts in 1970; the app's once-a-day rules need today.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs of real time. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun startService(): MeemoBGService = Robolectric.buildService(MeemoBGService::class.java).create().get()

    /** Sends the service an intent as the game does; returns onStartCommand's answer. */
    fun MeemoBGService.send(action: String, vararg extras: Pair<String, Any>): Int {
        val intent = Intent(app, MeemoBGService::class.java).setAction(action)
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return onStartCommand(intent, 0, 1)
    }
}
