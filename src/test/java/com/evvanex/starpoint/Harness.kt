package com.evvanex.starpoint

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Joins the app's parts as Android would, with Robolectric as host: starts the core stand-in,
 * puts the engine stand-in where native libraries go, hands started-service intents to the
 * service, and plays DownloadManager (fetches each enqueued request, then reports it successful).
 */
class Harness {
    val app: Context = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("nebula", Context.MODE_PRIVATE)!!
    val models: File = Files.createTempDirectory("core-models").toFile()
    val base = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    var service: ServiceController<StarPointService>? = null
    private val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
    private var startId = 0
    /** False leaves enqueued downloads pending, as DownloadManager does while it waits. */
    var serving = true

    init {
        ProcessBuilder("python3", "stubs/core.py", "--port", base.substringAfterLast(':'), "--models", models.path)
            .inheritIO().start()
        StarPointBus.publishEngine("idle", ""); StarPointBus.unbindRequest = null
        prefs.edit().putString("core_url", "$base/app/").apply()
        val lib = Files.createTempDirectory("lib").toFile()
        app.applicationInfo.nativeLibraryDir = lib.path
        File("stubs/llama-server").copyTo(File(lib, "libllama_server.so")).setExecutable(true)
        wifi(true)
        // Robolectric numbers downloads from 0, Android from 1: the app takes 0 for none.
        app.getSystemService(DownloadManager::class.java)!!.run { remove(enqueue(DownloadManager.Request(Uri.parse(base)))) }
        waitFor("core up") { get("/health") != null }
    }

    fun wifi(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Writes a GGUF-like model of [size] bytes into the core's folder; returns its SHA-256. */
    fun makeModel(name: String, size: Int, template: Boolean = true): String {
        val head = ("GGUF" + if (template) "tokenizer.chat_template" else "").toByteArray()
        val bytes = head + Random.nextBytes(size - head.size)
        File(models, name).writeBytes(bytes)
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /** Puts a ready model where the app keeps it, as if downloaded before. */
    fun readyModel(name: String, template: Boolean = true) {
        makeModel(name, 2048, template)
        ModelDownloader.saveSpec(app, name, name, 2048, "")
        models.resolve(name).copyTo(ModelDownloader.modelFile(app), overwrite = true)
    }

    /** Starts the service, or hands it the next intent, as Android does for startService. */
    private fun start(intent: Intent) {
        startId++
        service = service?.withIntent(intent)?.startCommand(0, startId)
            ?: Robolectric.buildService(StarPointService::class.java, intent).create().startCommand(0, startId)
    }

    /** One turn of the host: started services, downloads, then 100 ms of the main looper. */
    fun step() {
        while (true) {
            val next = shadowOf(app as Application).nextStartedService ?: break
            if (next.component?.className == StarPointService::class.java.name) start(next)
        }
        // A service that stopped itself is destroyed, as Android does.
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) { service!!.destroy(); service = null }
        serveDownloads()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun serveDownloads() {
        val ids = app.getSystemService(DownloadManager::class.java)!!.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList()
        }
        for (id in ids) {
            val req = shadowOf(dm.getRequest(id))
            if (req.status != DownloadManager.STATUS_PENDING || !serving) continue
            val out = File(req.destination.path!!)
            out.parentFile!!.mkdirs()
            req.status = try {
                URL(req.uri.toString()).openStream().use { input -> out.outputStream().use { input.copyTo(it) } }
                req.bytesSoFar = out.length(); req.totalSize = out.length()
                DownloadManager.STATUS_SUCCESSFUL
            } catch (_: IOException) { DownloadManager.STATUS_FAILED }
        }
    }

    fun waitFor(what: String, seconds: Int = 30, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun get(path: String): JSONObject? = call(path, null)
    fun post(path: String, body: JSONObject): JSONObject? = call(path, body)

    private fun call(path: String, body: JSONObject?): JSONObject? = try {
        (URL(base + path).openConnection() as HttpURLConnection).run {
            if (body != null) { doOutput = true; outputStream.use { it.write(body.toString().toByteArray()) } }
            val text = inputStream.bufferedReader().readText()
            if (text.startsWith("{")) JSONObject(text) else JSONObject()
        }
    } catch (_: Exception) { null }

    fun device(): JSONObject? = get("/api/devices")!!.getJSONArray("devices").let { if (it.length() > 0) it.getJSONObject(0) else null }

    /** Stops the service and every process the test started (core, engine). */
    fun close() {
        waitFor("engine start to end", 600) { StarPointBus.engineStatus != "starting" }
        runCatching { service?.destroy() }
        ProcessHandle.current().descendants().forEach { it.destroy(); it.onExit().join() }
    }
}
