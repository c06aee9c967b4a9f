/*
 * Tests StarPointWorker through the service: registering without a download, answering a prompt
 * with the engine, and the unbind, pair and account-change calls. Each test acts through a
 * StarPointService helper or the core's HTTP API. It then polls the core's device record or
 * StarPointBus until the change shows.
 */
package com.evvanex.starpoint

import android.app.DownloadManager
import android.net.ConnectivityManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkerTest {
    private val h = Harness()

    @After fun close() = h.close()

    @Test fun connectOnlyRegistersTheDeviceWithoutDownloading() {
        StarPointService.connectOnly(h.app)
        h.waitFor("device at the core") { h.device() != null }
        val device = h.device()!!
        assertEquals(h.prefs.getString("device_id", ""), device.getString("device_id"))
        // With no model set, the worker reports the default model id as not ready.
        assertEquals(ModelDownloader.DEFAULT_MODEL_ID, device.getString("model"))
        assertFalse(device.getBoolean("ready"))
        assertEquals(0, shadowOf(h.app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test fun promptQueuedAtTheCoreIsAnsweredByTheEngine() {
        h.readyModel("tiny.gguf")
        StarPointService.start(h.app, false)
        h.waitFor("engine running") { StarPointBus.engineStatus == "running" }
        val id = h.post("/api/prompt", JSONObject().put("prompt", "hello star point"))!!.getString("id")
        h.waitFor("answer") { h.get("/api/answer?id=$id")!!.has("answer") }
        // The expected answer is the prompt's words in reverse order.
        assertEquals("point star hello", h.get("/api/answer?id=$id")!!.getString("answer"))
        assertTrue(h.device()!!.getBoolean("ready"))
    }

    @Test fun unbindPairAndAccountChangesReachTheCore() {
        // Before any service runs, requestPair returns false.
        assertFalse(StarPointService.requestPair(h.app))
        StarPointService.connectOnly(h.app)
        h.waitFor("device at the core") { h.device() != null }
        val deviceId = h.device()!!.getString("device_id")

        val request = h.post("/api/unbind", JSONObject().put("device_id", deviceId))!!.getString("request_id")
        h.waitFor("unbind request on the bus") { StarPointBus.unbindRequest == request }
        StarPointService.confirmUnbind(h.app, request, true)
        // The core records the accepted answer as unbind_answer on the device.
        h.waitFor("unbind answer") { h.device()!!.optBoolean("unbind_answer") }

        assertTrue(StarPointService.requestPair(h.app))
        assertEquals(deviceId, h.get("/api/pairs")!!.getJSONArray("pairs").getString(0))

        h.prefs.edit().putString("token", "new-token").apply()
        // refreshAccount is expected to make the worker reread the saved token and send it on its
        // next poll.
        StarPointService.refreshAccount(h.app)
        h.waitFor("new token at the core") { h.device()!!.getString("token") == "new-token" }

        h.prefs.edit().putString("token", "token-3").apply()
        val cm = h.app.getSystemService(ConnectivityManager::class.java)!!
        // Firing onAvailable on each registered network callback is expected to reconnect with the
        // newly saved token.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        h.waitFor("reconnected on network return") { h.device()!!.getString("token") == "token-3" }
    }
}
