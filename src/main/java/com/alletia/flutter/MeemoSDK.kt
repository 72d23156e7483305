/*
 * Gives the game its ways into the club: one goes through MeemoBGService with the launch_club
 * action, and one opens SNSFlutterActivity directly. It also checks whether the app's own process
 * is running.
 */
package com.alletia.flutter

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.im.MeemoBGService
import com.alletia.flutter.im.SNSFlutterActivity

object MeemoSDK {
    /**
     * Asks the background service to open the club on the route.
     */
    fun launchClub(context: Context, route: String) {
        context.startService(
            Intent(context, MeemoBGService::class.java).setAction("launch_club").putExtra("init_router", route)
        )
    }

    /**
     * info is not read; only the route is passed on, as the route extra.
     */
    fun launchClubWithAssets(route: String, context: Context, info: AssetsInfo?) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application, start the
        // screen.
        context.startActivity(
            Intent(context, SNSFlutterActivity::class.java)
                .putExtra("route", route)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * True while the app's main process, the game's, is running.
     */
    fun isGameRunning(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null; == true turns that, and a list with no process named
        // after the package, into false.
        return activityManager.runningAppProcesses?.any { it.processName == context.packageName } == true
    }
}
