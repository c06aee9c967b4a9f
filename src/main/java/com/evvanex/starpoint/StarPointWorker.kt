/*
 * Runs one background thread that polls /api/worker/poll with the device id, token and model
 * state, and copies any unbind request id to StarPointBus. A job in the reply runs on the local
 * engine, and its answer or error is posted to /api/worker/result. Token and model state are
 * volatile, so an update from another thread reaches the next request. forceReconnect and
 * updateModelState interrupt the thread's sleep so the new state goes out without waiting.
 */
package com.evvanex.starpoint

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 与星核的连接：后台线程定时向星核报到（设备 ID、令牌、模型状态），
 * 报告模型就绪后星核才派任务；任务交给本机引擎运行，再把回答交回星核。协议见 stubs/core.py 顶部。
 */
class StarPointWorker(
    private val context: Context,
    private val coreBase: String,
    private val deviceId: String,
    @Volatile private var token: String,
    @Volatile private var modelId: String,
    @Volatile private var modelReady: Boolean,
) {
    @Volatile var connected = false
        private set
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        running = true
        thread = Thread({ loop() }, "starpoint-worker").apply { start() }
    }

    fun stop() {
        running = false; connected = false
        // The interrupt cuts short the current sleep; the loop then sees running false and exits.
        thread?.interrupt(); thread = null
    }

    /** 立即重连：重读已保存的令牌并唤醒报到线程。 */
    fun forceReconnect() {
        token = context.getSharedPreferences("nebula", Context.MODE_PRIVATE).getString("token", "") ?: ""
        thread?.interrupt()
    }

    fun updateModelState(modelId: String, ready: Boolean) {
        this.modelId = modelId; modelReady = ready
        thread?.interrupt()
    }

    /** 应答星核的解绑请求。 */
    fun confirmUnbind(requestId: String, accept: Boolean) {
        Thread {
            core("/api/worker/unbind", hello().put("request_id", requestId).put("accept", accept))
            // Clears the bus entry only if it still holds this request, so a newer request that
            // arrived meanwhile is kept.
            if (StarPointBus.unbindRequest == requestId) StarPointBus.unbindRequest = null
        }.start()
    }

    /** 请求星核配对；星核接下请求时返回 true。网络不在主线程上跑。 */
    fun requestPair(): Boolean {
        var ok = false
        // Waits at most 10 seconds; if the call has not returned by then, false is returned while
        // the thread may still finish.
        Thread { ok = core("/api/worker/pair", hello()) != null }.apply { start(); join(10_000) }
        return ok
    }

    private fun loop() {
        while (running) {
            val reply = core("/api/worker/poll", hello())
            // A null reply, from a non-200 status or any failure, counts as disconnected.
            connected = reply != null
            reply?.optString("unbind", "")?.takeIf { it.isNotEmpty() }?.let { StarPointBus.unbindRequest = it }
            val job = reply?.optJSONObject("job")
            if (job != null) {
                val result = hello().put("id", job.getString("id"))
                try { result.put("answer", runOnEngine(job)) } catch (e: Throwable) { result.put("error", "${e.message}") }
                core("/api/worker/result", result)
                // Polls again at once after a job, with no sleep, so queued jobs run back to back.
                continue
            }
            // Sleeps 1 s when connected and 3 s otherwise; an interrupt from updateModelState or
            // forceReconnect ends the sleep early so the next poll carries the new state.
            try { Thread.sleep(if (connected) 1000 else 3000) } catch (_: InterruptedException) { }
        }
    }

    private fun hello() = JSONObject().put("device_id", deviceId).put("token", token)
        .put("model", modelId).put("ready", modelReady)

    // 本机引擎（ensureEngine 拉起的 llama-server）的 OpenAI 式对话接口
    private fun runOnEngine(job: JSONObject): String {
        val body = JSONObject().put("messages", job.getJSONArray("messages"))
        val reply = post("$ENGINE/v1/chat/completions", body, 300_000) ?: throw RuntimeException("引擎无响应")
        // Takes the first choice's message content; a missing field throws, and loop reports that
        // as the job's error.
        return reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
    }

    private fun core(path: String, body: JSONObject): JSONObject? = post("$coreBase$path", body, 15_000)

    /** POST JSON；非 200 或连不上时返回 null。 */
    private fun post(url: String, body: JSONObject, timeout: Int): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = timeout
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // The early return still runs the finally block, so the connection is disconnected.
            if (conn.responseCode != 200) return null
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (_: Throwable) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        private const val ENGINE = "http://127.0.0.1:8080"
    }
}
