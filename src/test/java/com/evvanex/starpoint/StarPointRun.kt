package com.evvanex.starpoint

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start run, with Robolectric as the app's host: `mvn -q test -Dtest=StarPointRun`.
 * Launches the app against the core stand-in, selects a small model, prints the bus and the
 * notification as they change, and ends once the worker has answered a prompt queued at the core.
 */
@RunWith(RobolectricTestRunner::class)
class StarPointRun {
    private val h = Harness()
    private var shown = ""

    private fun show() {
        val service = h.service?.get() ?: return
        val n = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(StarPointService.NOTIFY_ID)
            ?: shadowOf(service).lastForegroundNotification
        val d = StarPointBus.download
        val line = "download: ${d?.state ?: "-"} ${d?.percent ?: 0}% | engine: ${StarPointBus.engineStatus} ${StarPointBus.engineMessage}" +
            " | notification: ${n.extras.getString(Notification.EXTRA_TITLE)} · ${n.extras.getString(Notification.EXTRA_TEXT)}"
        if (line != shown) { println(line); shown = line }
    }

    @Test fun run() {
        try {
            val size = 300_000
            val sha = h.makeModel("starpoint-small.gguf", size)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            h.waitFor("service started") { h.service != null }
            StarPointService.setModel(h.app, "starpoint-small", "starpoint-small.gguf", size.toLong(), sha)
            h.waitFor("engine running", 600) { show(); StarPointBus.engineStatus == "running" }
            val prompt = "星点 hello from the core"
            val id = h.post("/api/prompt", JSONObject().put("prompt", prompt))!!.getString("id")
            h.waitFor("answer", 300) { show(); h.get("/api/answer?id=$id")!!.has("answer") }
            println("prompt: $prompt\nanswer: ${h.get("/api/answer?id=$id")!!.getString("answer")}")
        } finally {
            h.close()
        }
    }
}
