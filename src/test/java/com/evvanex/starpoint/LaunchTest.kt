/*
 * Tests launching. MainActivity starts the service without metered downloads and finishes. The
 * device then reaches the core and exactly one download is enqueued. A sticky restart with a null
 * intent keeps allow_metered.
 */
package com.evvanex.starpoint

import android.app.Application
import android.app.DownloadManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val h = Harness()

    @After fun close() = h.close()

    @Test fun launcherStartsTheServiceWhichConnectsAndDownloads() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(h.app as Application).peekNextStartedService()
        assertEquals(StarPointService.ACTION_START, started.action)
        // The default of true makes the assertion fail if the extra is absent, not only if it is
        // true.
        assertFalse(started.getBooleanExtra(StarPointService.EXTRA_METERED, true))
        assertTrue(activity.isFinishing)
        h.makeModel(ModelDownloader.FILE_NAME, 1000)
        val dm = shadowOf(h.app.getSystemService(DownloadManager::class.java))
        h.waitFor("device at the core, model download") { h.device()?.optBoolean("ready") == false && dm.requestCount == 1 }
        // The service runs in the foreground under NOTIFY_ID.
        assertEquals(StarPointService.NOTIFY_ID, shadowOf(h.service!!.get()).lastForegroundNotificationId)
    }

    @Test fun stickyRestartKeepsAllowMetered() {
        h.serving = false
        StarPointService.start(h.app, true)
        h.step()
        // A null intent is what a sticky restart passes; the metered choice saved by the earlier
        // start must survive it.
        h.service!!.get().onStartCommand(null, 0, 99)
        assertTrue(h.prefs.getBoolean("allow_metered", false))
    }
}
