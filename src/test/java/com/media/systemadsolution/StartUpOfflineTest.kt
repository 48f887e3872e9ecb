/*
 * Checks that start-up begun with no active network sends nothing over 200 seconds of main-looper
 * time, and runs exactly once when connectivity returns. After one CONNECTIVITY_ACTION broadcast
 * brings BaseConfig.initFlag up, a second broadcast and another 200 seconds must not bring a
 * second service-node request.
 */
package com.media.systemadsolution

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.media.systemadsolution.TestBackend.SERVICE_NODES
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The host's Application is plain here, so that the test calls BaseConfig.init while offline. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StartUpOfflineTest {
    @Test
    fun offlineStartUpRunsOnceWhenTheNetworkComesUp() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // Kept so the same network can be restored later; setting null makes the shadow report no
        // active network at all.
        val network = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        BaseConfig.init(app)
        TestBackend.start()
        TestBackend.serveStartUp()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200))
        assertTrue(TestBackend.received.isEmpty())

        connectivity.setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestBackend.idleUntil { BaseConfig.initFlag }
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200))
        assertEquals(1, TestBackend.requests(SERVICE_NODES).size)
    }
}
