package testing

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import clubbackend.ClubBackend
import com.alletia.flutter.engine.FlutterEngineManager
import com.alletia.flutter.im.MeemoBGService
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.alletia.meemo.utils.net.CoreNet
import config.ConfigCallback
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tracking.UidTracker
import java.time.Duration
import java.time.Instant

/**
 * Runs each test against the backend stand-in, with the app as the manifest starts it.
 */
abstract class ClubTest {
    lateinit var backend: ClubBackend
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = ClubBackend().start()
        // Robolectric's wall clock starts in 1970; the app's once-a-day rules need today.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        CoreNet.instance.setEnv(2)
        // What a new process starts without.
        FlutterEngine.live.clear()
        for ((owner, field, value) in listOf(
            Triple(FlutterEngineManager, "engine", null), Triple(UidTracker.getInstance(), "runningCount", 0)
        )) owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs of real time. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Lets what is in flight land, before checking that something did not happen. */
    fun settle() {
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Sets config values at the backend and fetches the config as the app does. */
    fun config(vararg values: Pair<String, String>) {
        backend.config.putAll(values)
        var done = false
        PBConfigMgr.get().requestConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onConfig(code: Int, map: Map<Any, String>) {
                done = true
            }
        }, true, false)
        await { done }
    }

    fun startService(): MeemoBGService = Robolectric.buildService(MeemoBGService::class.java).create().get()

    /** Sends the service an intent as the game does; returns onStartCommand's answer. */
    fun MeemoBGService.send(action: String, vararg extras: Pair<String, Any>): Int {
        val intent = Intent(app, MeemoBGService::class.java).setAction(action)
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return onStartCommand(intent, 0, 1)
    }

    /** What Dart gets back from a method call. */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            value = errorCode
            answered = true
        }

        override fun notImplemented() {
            notImplemented = true
            answered = true
        }
    }

    companion object {
        const val LOBBY = "/lobby?openid=p1&ticket=t1&region=sg&lang=en&game_scene=lobby"
        const val CLUB = "/club/home?openid=p1&ticket=t1&ts=123"
    }
}
