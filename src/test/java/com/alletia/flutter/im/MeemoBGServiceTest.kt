/*
 * Tests MeemoBGService through the commands the game sends it: each is an intent action with
 * extras such as init_router and url. The tests check what the service reports to the backend
 * double, which Flutter engines it starts or destroys, which activities it opens and what it saves
 * in KvStore. backend.config holds the switches the service fetches from config/get_kv. await,
 * idleFor and settle let the service's asynchronous work run before the assertions.
 */
package com.alletia.flutter.im

import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Process
import com.alletia.flutter.engine.AssetsPreloader
import common.KvStore
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import prehandle.PreHandler
import testing.ClubTest
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeemoBGServiceTest : ClubTest() {

    /**
     * Counts config/get_kv requests, so a test can tell a config refresh from none.
     */
    private fun configFetches() = backend.requests.count { it.endsWith("/config/get_kv") }

    @Test
    fun enterGameLobbyFetchesConfigAndPreHandlesFlutter() {
        // Points test_download_speed at the club assets URL, so the reported size can be checked
        // against club_assets.zip in backend.dir.
        backend.config["test_download_speed"] = backend.config["club_assets_url"]!!
        val service = startService()
        val sticky = service.send(
            "enter_game_lobby", "init_router" to LOBBY,
            "url" to "meemo://launch?from=app_widget&type=1&subType=5&scence=home"
        )
        // The widget url becomes a launch_from_widget event, sent separately from the engine
        // start; the test waits for both.
        await { FlutterEngine.live.isNotEmpty() && backend.events("launch_from_widget").isNotEmpty() }
        val engine = FlutterEngine.live.single()
        // The pre-handle engine runs the startFlutterService entrypoint on the lobby route with
        // startFlutterService=1 appended, and it handles com.sns/pre_handle_flutter.
        assertEquals("$LOBBY&startFlutterService=1", engine.navigationChannel.route)
        assertEquals("startFlutterService", engine.dartExecutor.entrypoint?.dartEntrypointFunctionName)
        assertTrue(engine.dartExecutor.handlers.containsKey("com.sns/pre_handle_flutter"))
        // type and scence keep their names, subType is reported as extra, and from is not
        // reported.
        assertEquals(
            mapOf("name" to "launch_from_widget", "type" to "1", "scence" to "home", "extra" to "5"),
            backend.events("launch_from_widget").single()
        )
        await { backend.events("test_download_speed").isNotEmpty() }
        val speed = backend.events("test_download_speed").single()
        // The size is the byte length of the downloaded file, compared as a string.
        assertEquals(File(System.getProperty("backend.dir"), "club_assets.zip").length().toString(), speed["size"])
        // The config's switches are saved: new_sticky makes the service sticky from now on.
        assertEquals(Service.START_NOT_STICKY, sticky)
        // The first command returned the flag that applied before config arrived; any later
        // command shows the saved one, and CLOSE_PIP only reads it.
        assertEquals(Service.START_STICKY, service.send("sns.action.CLOSE_PIP"))
    }

    @Test
    fun flutterNotReadyIsReportedAndRetriedOnce() {
        val service = startService()
        // Replaces the service's private preHandler by reflection with one that never reports
        // Flutter ready.
        MeemoBGService::class.java.getDeclaredField("preHandler").apply { isAccessible = true }.set(service,
            object : PreHandler {
                override fun init() {}
                override fun intercept(intent: Intent) = false
                override fun isFlutterReady(route: String) = false
            })
        service.send("enter_game_lobby", "init_router" to LOBBY)
        // The first unable_prehandle_flutter report comes at once and one retry follows after 5
        // seconds; a further minute brings no third report.
        await { backend.events("unable_prehandle_flutter").size == 1 }
        idleFor(5_000)
        await { backend.events("unable_prehandle_flutter").size == 2 }
        idleFor(60_000)
        settle()
        val retries = backend.events("unable_prehandle_flutter").map { it["desc"] as String }
        assertEquals(2, retries.size)
        // The first report says a retry follows (is_reTry=1) and the second says none does.
        assertTrue(retries[0].contains("is_reTry=1") && retries[1].contains("is_reTry=0"))
        assertTrue(FlutterEngine.live.isEmpty())
    }

    @Test
    fun preloadCompleteDestroysTheEngineAndReportsOnceADay() {
        // Two runs, each with a new service, show that the destroy report goes out once and the
        // second run does not repeat it.
        repeat(2) {
            val service = startService()
            service.send("enter_game_lobby", "init_router" to LOBBY)
            await { FlutterEngine.live.isNotEmpty() }
            val engine = FlutterEngine.live.single()
            // Dart's notifyPreloadComplete destroys the engine synchronously, before the call
            // returns.
            engine.dartExecutor.callFromDart("com.sns/pre_handle_flutter", "notifyPreloadComplete", null, Reply())
            assertTrue(engine.destroyed)
            // The destroy time is saved asynchronously, so the test waits until it is there.
            await { KvStore.getLong("preHandle_flutter_destroy_time") > 0 }
            // Pre-handled: this service starts no other engine.
            service.send("auth_info_change", "init_router" to "/lobby?openid=p2&ticket=t2")
            assertTrue(FlutterEngine.live.isEmpty())
        }
        settle()
        val reports = backend.events.filter { (it["data"] as Map<*, *>)["name"] == "preHandle_flutter_destroy" }
        assertEquals(1, reports.size)
        // The destroy event is sent with the qapm flag set.
        assertEquals(true, reports[0]["qapm"])
    }

    @Test
    fun authInfoChangeRefreshesConfigAndReports() {
        val service = startService()
        service.send("enter_game_lobby", "init_router" to LOBBY)
        await { FlutterEngine.live.isNotEmpty() }
        // Sending the same route as the lobby brings no config refresh and no auth_change.
        service.send("auth_info_change", "init_router" to LOBBY)
        settle()
        assertEquals(1, configFetches())
        assertTrue(backend.events("auth_change").isEmpty())

        // A route with a different openid and ticket counts as an auth change: config is fetched
        // again and auth_change is reported with code 1.
        service.send("auth_info_change", "init_router" to "/lobby?openid=p2&ticket=t1")
        await { configFetches() == 2 && backend.events("auth_change").isNotEmpty() }
        assertEquals(
            mapOf("name" to "auth_change", "scence" to "auth_info_change", "code" to "1"),
            backend.events("auth_change").single()
        )
    }

    @Test
    fun launchClubOpensTheClubScreen() {
        config()
        startService().send("launch_club", "init_router" to CLUB)
        // The club screen is started synchronously, with the route extra passed on unchanged.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SNSFlutterActivity::class.java.name, opened.component?.className)
        assertEquals(CLUB, opened.getStringExtra("route"))
        await { backend.events("launch_sdk_start").isNotEmpty() }
        val start = backend.events("launch_sdk_start").single()
        // launch_sdk_start carries the route's openid and a type of 1.
        assertEquals("p1", start["openid"])
        assertEquals("1", start["type"])
    }

    @Test
    fun assetsArePreloadedBeforeTheLobbyAndTheClub() {
        // With preload_assets on, the club can't open until the asset package is in place.
        config("preload_assets" to "1")
        val service = startService()
        service.send("launch_club", "init_router" to CLUB)
        // No activity starts while the package is absent.
        assertNull(shadowOf(app).nextStartedActivity)
        // The lobby starts the download; until the package is in place, nothing is pre-handled.
        service.send("enter_game_lobby", "init_router" to LOBBY)
        // Both launch_sdk_failed and sdk_pre_init_failed are reported before the download
        // finishes.
        await { backend.events("launch_sdk_failed").isNotEmpty() && backend.events("sdk_pre_init_failed").isNotEmpty() }
        await { AssetsPreloader.packageFile(app).exists() }
        assertTrue(FlutterEngine.live.isEmpty())

        // A second lobby entry, with the package present, pre-handles as usual.
        service.send("enter_game_lobby", "init_router" to LOBBY)
        await { FlutterEngine.live.isNotEmpty() }
        service.send("launch_club", "init_router" to CLUB)
        assertEquals(CLUB, shadowOf(app).nextStartedActivity.getStringExtra("route"))
        // Launching the club after pre-handling leaves no live engine.
        assertTrue(FlutterEngine.live.isEmpty())
    }

    @Test
    fun gameStartStopsTheAssetDownloadUnlessConfigured() {
        config()
        val service = startService()
        service.send("enter_game_lobby", "init_router" to LOBBY)
        // game_start stops the download begun by the lobby, so no package file appears.
        service.send("game_start", "init_router" to true)
        settle()
        assertFalse(AssetsPreloader.packageFile(app).exists())

        // With the saved switch off, the download finishes even after game_start.
        KvStore.putBoolean("stopDownloadWhenGameStart", false)
        service.send("enter_game_lobby", "init_router" to LOBBY)
        service.send("game_start")
        await { AssetsPreloader.packageFile(app).exists() }
    }

    @Test
    fun logoutReportsTheOpenid() {
        val service = startService()
        service.send("enter_game_lobby", "init_router" to LOBBY)
        service.send("logout")
        await { backend.events("game_logout").isNotEmpty() }
        // game_logout is reported with the customPerf type.
        assertEquals("customPerf", backend.events.single { (it["data"] as Map<*, *>)["name"] == "game_logout" }["type"])
        assertEquals("p1", backend.events("game_logout").single()["openid"])
    }

    @Test
    fun stopAndKillOnlyWithoutAnOpenClubScreen() {
        val service = startService()
        // While a club screen is open, neither stop_service nor self_kill takes effect.
        val screen = Robolectric.buildActivity(SNSFlutterActivity::class.java, Intent().putExtra("route", CLUB)).setup()
        service.send("stop_service")
        service.send("self_kill")
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))

        // Once the screen is destroyed, both commands stop the service and kill the process.
        screen.pause().stop().destroy()
        service.send("stop_service")
        service.send("self_kill")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun widgetRequestsKeepTheUnsupportedAnswers() {
        config("new_widget_launch" to "1")
        val service = startService()
        service.send("widget_launch_game", "url" to "meemo://launch?from=app_widget&type=2")
        service.send("pin_widget_request", "init_router" to LOBBY, "game_req_widget_type" to "x")
        // Here game_req_widget_type is an Int rather than a String, and the intent goes to
        // onStartCommand directly with startId 2.
        val pk = Intent(app, MeemoBGService::class.java).setAction("pin_widget_request")
            .putExtra("init_router", LOBBY).putExtra("game_req_widget_type", 1)
        service.onStartCommand(pk, 0, 2)
        await { backend.events("game_install_widget").size == 2 }
        // Both pin requests report game_install_widget, with types 0 and 1; the list is sorted
        // because the order of arrival isn't fixed.
        assertEquals(listOf("0", "1"), backend.events("game_install_widget").map { it["type"] }.sortedBy { it as String })
        // Neither the widget launch nor the pin requests open an activity or report
        // new_launch_from_widget.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(backend.events("new_launch_from_widget").isEmpty())
    }

    @Test
    fun bindFlagFollowsTheSavedSwitch() {
        // Records the flag of each bindService call and binds nothing.
        val flags = ArrayList<Int>()
        val context = object : ContextWrapper(app) {
            override fun bindService(service: Intent, conn: ServiceConnection, flag: Int): Boolean {
                flags.add(flag)
                return true
            }
        }
        // The first bind comes before any config, so it uses BIND_AUTO_CREATE.
        MeemoBGService.bindMeemoService(context)
        backend.config["new_bind_flag"] = "1"
        startService().send("enter_game_lobby", "init_router" to LOBBY)
        // new_bind_flag is saved once the lobby's config fetch completes, and the next bind uses
        // BIND_IMPORTANT.
        await { KvStore.getBoolean("new_bind_flag") }
        MeemoBGService.bindMeemoService(context)
        assertEquals(listOf(Context.BIND_AUTO_CREATE, Context.BIND_IMPORTANT), flags)
        // Binding once and unbinding twice with the real app context must not throw.
        MeemoBGService.bindMeemoService(app)
        MeemoBGService.unbindMeemoService(app)
        MeemoBGService.unbindMeemoService(app)
    }
}
