package com.media.systemadsolution

import android.app.ActivityManager
import android.app.IActivityController
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.media.systemadsolution.ad.AdManager
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.util.SkyLog
import com.media.systemadsolution.util.makeForeground

/**
 * Started by BaseConfig.init (action media.tv.action.AD.ACTIVITY.MONITOR): watches activity starts
 * through the platform's activity controller and shows the AVOD010 splash ad before a listed app
 * opens. Registering needs a platform-signed system app.
 */
class AdMonitorService : Service() {

    /** The start held back for the splash, which the splash later makes itself. */
    @Volatile
    private var heldBack: Intent? = null

    internal val controller = object : IActivityController.Stub() {
        override fun activityStarting(intent: Intent, pkg: String): Boolean {
            val held = heldBack
            if (held != null && held.filterEquals(intent)) {
                heldBack = null
                return true
            }
            val adController = AdManager.getAdController(AdSpace.AVOD010)
            if (adController.isPackageNotInList(pkg)) return true
            adController.adListener?.onAppStart(pkg)
            if (!adController.isAllowShowAd()) return true
            SkyLog.i(TAG, "activityStarting: splash ad before $pkg")
            heldBack = intent
            startActivity(
                Intent(this@AdMonitorService, Avod010AdActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(AdPlayerActivity.INTENT_KEY_OPEN_APP, intent)
            )
            return false
        }

        override fun activityResuming(pkg: String): Boolean = true

        override fun appCrashed(
            processName: String, pid: Int, shortMsg: String, longMsg: String,
            timeMillis: Long, stackTrace: String
        ): Boolean = true

        override fun appEarlyNotResponding(processName: String, pid: Int, annotation: String): Int = 0

        override fun appNotResponding(processName: String, pid: Int, processStats: String): Int = 0

        override fun systemNotResponding(msg: String): Int = -1
    }

    override fun onCreate() {
        super.onCreate()
        makeForeground(CHANNEL_ID, "Ad monitor")
        setController(controller)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        setController(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun setController(controller: IActivityController?) {
        try {
            ActivityManager.getService().setActivityController(controller, false)
        } catch (e: Exception) {
            SkyLog.e(TAG, "setActivityController failed", e)
        }
    }

    companion object {
        private const val TAG = "AdMonitorService"
        private const val CHANNEL_ID = "ad_monitor"
    }
}
