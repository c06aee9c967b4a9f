/*
 * Tests service housekeeping: what creating StarPointService deletes and rewrites, and the
 * notification it shows once its task is removed. It also tests the ModelDownloader companion
 * helpers that keep, judge and purge model files.
 */
package com.evvanex.starpoint

import android.app.Notification
import android.app.NotificationManager
import com.evvanex.starpoint.ModelDownloader.State
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {
    private val h = Harness()

    @After fun close() = h.close()

    @Test fun createCleansLegacyModelsAndCacheAndTheLegacyTunnelIsRewritten() {
        val legacy = File(h.app.filesDir, "models/old.gguf").apply { parentFile!!.mkdirs(); writeText("x") }
        val cached = File(h.app.cacheDir, "junk").apply { writeText("x") }
        // A saved core URL on the legacy tunnel host is expected to be rewritten to the current
        // host when the service is created.
        h.prefs.edit().putString("core_url", "https://legacy-tunnel-one.example/app/").apply()
        StarPointService.connectOnly(h.app)
        h.step()
        assertFalse(legacy.parentFile!!.exists())
        assertFalse(cached.exists())
        assertEquals("https://core-host.example/app/", h.prefs.getString("core_url", ""))

        val service = h.service!!.get()
        // Removing the task is expected to post the running notification under NOTIFY_ID.
        service.onTaskRemoved(null)
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(StarPointService.NOTIFY_ID)
        assertEquals("星点后台运行中", shown.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun companionHelpersJudgeKeepAndPurgeModelFiles() {
        // The spec says 1000 bytes, so the 250-byte file below is 25 percent done and not ready.
        ModelDownloader.saveSpec(h.app, "m", "m.gguf", 1000, "")
        val dir = ModelDownloader.modelsDir(h.app)
        val model = File(dir, "m.gguf").apply { writeBytes(ByteArray(250)) }
        val other = File(dir, "other.gguf").apply { writeText("x") }
        val notes = File(dir, "notes.txt").apply { writeText("x") }
        // keepOnly deletes the other .gguf file in the models folder but leaves notes.txt.
        ModelDownloader.keepOnly(h.app, "m.gguf")
        assertFalse(other.exists())
        assertTrue(notes.exists())
        // A partial file still reports NOT_DOWNLOADED, with its percentage filled in.
        val partial = ModelDownloader(h.app).status()
        assertEquals(State.NOT_DOWNLOADED, partial.state)
        assertEquals(25, partial.percent)
        assertFalse(ModelDownloader.isReady(h.app))

        model.writeBytes(ByteArray(1000))
        assertEquals(State.READY, ModelDownloader(h.app).status().state)
        assertTrue(ModelDownloader.isReady(h.app))

        // Even with no running service, purgeAll empties the models folder and clears every
        // preference.
        StarPointService.purgeAll(h.app)
        assertTrue(dir.listFiles()!!.isEmpty())
        assertTrue(h.prefs.all.isEmpty())
    }
}
