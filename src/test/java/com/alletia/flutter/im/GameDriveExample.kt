/*
 * Drives the service the way the game does and prints what happened at each stage. It ends with
 * one assertion: the club intent targets SNSFlutterActivity.
 */
package com.alletia.flutter.im

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.ClubTest

/**
 * The README's start: the game enters its lobby, then opens the club, and what the app did is
 * printed with its log.
 */
@RunWith(RobolectricTestRunner::class)
class GameDriveExample : ClubTest() {
    @Test
    fun gameOpensTheClub() {
        // Sends Robolectric's log to standard output, so the app's own log lines print between the
        // >> lines.
        ShadowLog.stream = System.out
        val service = startService()
        service.send("enter_game_lobby", "init_router" to LOBBY)
        // The pre-handle engine starts asynchronously after the lobby entry, so the test waits for
        // it before reading its route.
        await { FlutterEngine.live.isNotEmpty() }
        println(">> pre-handle engine on ${FlutterEngine.live[0].navigationChannel.route}")

        service.send("launch_club", "init_router" to CLUB)
        val opened = shadowOf(app).nextStartedActivity
        println(">> club screen opened: ${opened.component?.className} route=${opened.getStringExtra("route")}")
        // Builds the started intent into a running activity, so its engine exists and its reports
        // are sent.
        val screen = Robolectric.buildActivity(SNSFlutterActivity::class.java, opened).setup().get()
        println(">> its engine's route: ${screen.flutterEngine?.navigationChannel?.route}")
        // sns_on_create arrives asynchronously, so the test waits for it before printing the event
        // names.
        await { backend.events("sns_on_create").isNotEmpty() }
        println(">> events reported: ${backend.events.map { (it["data"] as Map<*, *>)["name"] }}")
        assertEquals(SNSFlutterActivity::class.java.name, opened.component?.className)
    }
}
