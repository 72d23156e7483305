/*
 * Tests CoreNet against the local HTTPS backend under Robolectric. Each test sends a request and
 * drives the main looper until the typed callback fills `answer`. It then checks the code, message
 * and parsed result, and the host-and-path log the backend keeps. The retry tests first fetch
 * retry settings through `config`, then step the paused main looper's clock to pin down when each
 * further attempt goes out. All requests share the one `answer` field, so it must be cleared
 * before each send and read only after waiting on it.
 */
package com.alletia.meemo.utils.net

import android.os.Looper
import com.alletia.meemo.utils.config.PBConfigProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.ClubTest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoreNetTest : ClubTest() {
    /**
     * Holds the callback's arguments plus whether the callback ran on the main looper's thread, so
     * tests can check where results are delivered.
     */
    private class Answer(val code: Int, val msg: String, val result: Result?, val onMain: Boolean)

    private var answer: Answer? = null

    private fun callback() = object : TypedNetCallback<PBConfigProtocol.ClientKVRsp> {
        override fun onResult(code: Int, msg: String, result: Result?) {
            answer = Answer(code, msg, result, Looper.myLooper() == Looper.getMainLooper())
        }
    }

    /**
     * Clears `answer` before sending so the wait cannot pass on an earlier result; a null noRetry
     * leaves CoreNet's own default.
     */
    private fun post(api: String, noRetry: Boolean? = null): Answer {
        answer = null
        CoreNet.instance.postApi(api, PBConfigProtocol.ClientKVReq(), callback(), noRetry = noRetry)
        await { answer != null }
        return answer!!
    }

    /**
     * Counts by suffix, so attempts to every host are counted together.
     */
    private fun attempts(api: String) = backend.requests.count { it.endsWith("/$api") }

    /**
     * Nonzero once the main looper holds a delayed task; idling before that point could run the
     * clock past the retry delay before the retry is posted.
     */
    private fun awaitRetryScheduled() =
        await { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO }

    @Test
    fun postApiDeliversTheAnswerParsedIntoTheCallbacksType() {
        val answer = post("config/get_kv")
        assertEquals(0, answer.code)
        assertEquals("ok", answer.msg)
        assertTrue(answer.onMain)
        assertEquals("1", (answer.result as PBConfigProtocol.ClientKVRsp).kv!!["pre_launch"])
    }

    @Test
    fun envPicksTheHostAndAnUnknownHostIsNeverRetried() {
        // A 10 ms delay means any retry of the unknown host would fall inside the 1000 ms idled
        // below.
        config("retry_net_req" to "1", "retry_net_req_delay" to "10")
        CoreNet.instance.setEnv(1)
        assertEquals("ENV.BETA", CoreNet.instance.envName)
        post("config/get_kv")
        assertEquals("test-api-club-in.globh.com/config/get_kv", backend.requests.last())

        CoreNet.instance.setEnv(0)
        // Taken before the failing post, so an equal count afterwards shows no request reached the
        // backend.
        val reached = attempts("config/get_kv")
        val unknown = post("config/get_kv")
        assertEquals(-1, unknown.code)
        assertTrue(unknown.msg, unknown.msg.contains("UnknownHostException"))
        idleFor(1_000)
        // Gives any in-flight retry time to land before the count is compared.
        settle()
        assertEquals(reached, attempts("config/get_kv"))

        CoreNet.instance.setEnv(2)
        post("config/get_kv")
        assertEquals("api-club-in.globh.com/config/get_kv", backend.requests.last())
    }

    @Test
    fun errorAnswersCarryTheHttpCodeAndBody() {
        answer = null
        CoreNet.instance.get2("no/such", null, callback())
        await { answer != null }
        assertEquals(404, answer!!.code)
        assertEquals("no such api: /no/such", answer!!.msg)

        // A 200 with an empty body is expected to come back as -1 with "empty response".
        backend.failNext("/config/get_kv", 200, "")
        val empty = post("config/get_kv")
        assertEquals(-1, empty.code)
        assertEquals("empty response", empty.msg)

        backend.failNext("/config/get_kv", 503, "busy")
        // With noRetry the 503 reaches the callback directly, instead of being retried.
        val unretried = post("config/get_kv", noRetry = true)
        assertEquals(503, unretried.code)
        assertEquals("busy", unretried.msg)
    }

    @Test
    fun serverErrorsRetryWithDoublingDelayAndEachAttemptIsMeasured() {
        config("retry_net_req" to "1", "retry_net_req_delay" to "1000", "switch_mask" to "8")
        CoreNet.instance.setEnv(2)
        backend.requests.clear()
        backend.failNext("/config/get_kv", 503, "busy")
        backend.failNext("/config/get_kv", 503, "busy")
        answer = null
        CoreNet.instance.postApi("config/get_kv", PBConfigProtocol.ClientKVReq(), callback())
        awaitRetryScheduled()
        // The first delay is 1000 ms: after 999 ms only one attempt exists, and the next 1 ms
        // sends the second.
        idleFor(999)
        assertEquals(1, attempts("config/get_kv"))
        idleFor(1)
        await { attempts("config/get_kv") == 2 }
        awaitRetryScheduled()
        // The delay doubles to 2000 ms; the third attempt finds no faults left and succeeds.
        idleFor(1999)
        assertEquals(2, attempts("config/get_kv"))
        idleFor(1)
        await { answer != null }
        assertEquals(0, answer!!.code)
        assertEquals(3, attempts("config/get_kv"))

        // One net_metrics report per attempt; the reports' own requests are not measured.
        await { backend.events("net_metrics").size == 3 }
        settle()
        // Reports may arrive in any order; sorting by "extra" (the attempt index) lines them up.
        val metrics = backend.events("net_metrics").sortedBy { it["extra"] as String }
        assertEquals(listOf("503", "503", "200"), metrics.map { it["code"] })
        assertEquals(listOf("0", "1", "2"), metrics.map { it["extra"] })
        assertEquals(3, attempts("report/send"))
    }

    @Test
    fun ioFailuresAreRetriedToo() {
        config("retry_net_req" to "1", "retry_net_req_delay" to "1000")
        CoreNet.instance.setEnv(2)
        // The first attempt fails at the connection, and the backend is back before the 1000 ms
        // retry fires.
        backend.stop()
        answer = null
        CoreNet.instance.postApi("config/get_kv", PBConfigProtocol.ClientKVReq(), callback())
        awaitRetryScheduled()
        backend.start()
        idleFor(1000)
        await { answer != null }
        assertEquals(0, answer!!.code)
    }

    @Test
    fun withoutACronetProviderPlainOkHttpStays() {
        // No Cronet provider is present in this test, so the report is expected to name none and
        // requests still succeed.
        config("cronet_init_report" to "1")
        CoreNet.instance.setEnv(1)
        await { backend.events("cronet_init").isNotEmpty() }
        val report = backend.events("cronet_init").single()
        assertEquals("NONE", report["from"])
        assertTrue(report["extra"] as String, (report["extra"] as String).contains("Cronet provider"))
        assertEquals(0, post("config/get_kv").code)
    }
}
