/*
 * Runs as a foreground service that keeps the device connected to the core, gets a model file
 * through ModelDownloader and launches a local llama-server binary once that file is ready.
 * Intents from the companion helpers reach onStartCommand, which records want_running in the
 * "nebula" preferences, creates or refreshes a StarPointWorker, and then either starts the
 * download or verifies the model and starts the engine. Download progress returns through
 * downloader.onProgress, which updates the notification and calls ensureEngine on READY.
 * ensureEngine launches the process on a background thread, polls its health endpoint and then
 * reports the model to the worker. onDestroy wakes a keep-alive job unless an explicit stop
 * cleared want_running.
 */
package com.evvanex.starpoint

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * 前台服务：下载模型、拉起本机 llama-server 引擎，并保持与星核的连接。
 * 被系统杀掉后以 START_STICKY 重启。
 */
class StarPointService : Service() {

    /**
     * Assigned in onCreate, which Android runs before any onStartCommand, so the intent handlers
     * can use it without a check.
     */
    private lateinit var downloader: ModelDownloader
    /**
     * Null until startWorker builds one; shutdown and doPurge reset it to null, so the next
     * startWorker creates a fresh worker.
     */
    private var worker: StarPointWorker? = null
    /**
     * The engine currently owned by the service; the launch thread compares it by identity with
     * the process it started to see whether another path replaced or cleared it.
     */
    @Volatile private var engineProcess: Process? = null
    /**
     * Set while a launch thread is running so that repeated READY events or intents do not start a
     * second engine; cleared in that thread's finally block.
     */
    @Volatile private var engineStarting = false
    /**
     * Lets publish hand bus updates from the engine thread to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // 最近一次发布的引擎状态
    @Volatile private var engineStatus = "idle"
    @Volatile private var engineMessage = ""
    private var pump: Thread? = null          // 引擎输出 → 日志文件的泵送线程

    // 后台常驻所需的唤醒锁、Wi-Fi 锁与网络回调
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first so the companion helpers can reach this instance while the rest of setup runs.
        instance = this
        // 记录服务生命周期事件，便于排查被系统杀死的情况
        getSharedPreferences("nebula", MODE_PRIVATE).edit()
            .putString("last_service_event", "${System.currentTimeMillis()} create").apply()
        // The locks are held for the whole service lifetime until releaseLocks in onDestroy or
        // doPurge.
        acquireLocks()
        watchNetwork()
        // 注册保活任务：进程被杀后由系统重新拉起
        KeepAliveJobService.schedule(this)
        // 清理旧版遗留的模型文件
        ModelDownloader.cleanupLegacy(this)
        // Runs before the downloader is constructed, so a cache wipe cannot remove anything the
        // new downloader has already written.
        cleanupCacheDaily()
        // Built before onProgress is assigned; the callback must be set before the first
        // onStartCommand calls start or verifyAsync.
        downloader = ModelDownloader(this)
        createChannel()
        // Entered in onCreate because a service launched with startForegroundService must call
        // startForeground promptly; a progress of 0 shows no bar.
        enterForeground(buildNotification("准备中", "正在检查模型…", 0, true))

        // 下载进度同步到 UI 与通知；模型就绪后启动引擎
        downloader.onProgress = { st ->
            StarPointBus.publishDownload(st)
            when (st.state) {
                // For example, percent 42 with 2_300_000 B/s, 1_230_000_000 of 2_000_000_000 bytes
                // reads "42% · 2 MB/s · 1.23 GB/2.00 GB".
                ModelDownloader.State.DOWNLOADING ->
                    updateNotification(buildNotification("正在下载模型", "${st.percent}% · ${speedText(st.speedBps)} · ${sizeText(st.downloaded)}/${sizeText(st.total)}", st.percent, true))
                ModelDownloader.State.WAITING_WIFI ->
                    updateNotification(buildNotification("等待 Wi-Fi", st.message, st.percent, true))
                ModelDownloader.State.VERIFYING ->
                    updateNotification(buildNotification("校验模型", "SHA-256 校验中…", 100, true))
                // Other model files are removed before the engine starts, so only the file named
                // by the current spec stays on disk.
                ModelDownloader.State.READY -> {
                    // 只保留当前模型文件，删除其他旧模型
                    ModelDownloader.keepOnly(this, ModelDownloader.modelFile(this).name)
                    updateNotification(buildNotification("模型已就绪", "正在启动本机引擎…", 100, false))
                    ensureEngine()
                }
                // Not ongoing, so the user can dismiss the failure notification.
                ModelDownloader.State.ERROR ->
                    updateNotification(buildNotification("下载失败", st.message, st.percent, false))
                else -> {}
            }
        }
    }

    /**
     * Each action either returns early or falls through to the shared start path below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // want_running is cleared before shutdown, so the onDestroy that follows does not wake
            // the keep-alive job.
            ACTION_STOP -> {
                // 仅显式退出才清 want_running，阻止 STICKY/keep-alive 复活
                getSharedPreferences("nebula", MODE_PRIVATE).edit().putBoolean("want_running", false).apply()
                shutdown(); stopForeground(true); stopSelf(); return START_NOT_STICKY
            }
            // Returns before the shared path, so neither a download nor an engine launch happens.
            ACTION_CONNECT -> {
                // 只连接星核，不触发模型下载
                getSharedPreferences("nebula", MODE_PRIVATE).edit().putBoolean("want_running", true).apply()
                startWorker(); return START_STICKY
            }
            ACTION_CANCEL -> { downloader.cancel(); return START_STICKY }
            // A missing id or file ends the request with nothing changed; size defaults to 0 and
            // sha to an empty string.
            ACTION_SET_MODEL -> {
                // 星核换模型：停引擎、保存新规格并重新下载
                val id = intent!!.getStringExtra(EXTRA_MODEL_ID) ?: return START_STICKY
                val file = intent.getStringExtra(EXTRA_MODEL_FILE) ?: return START_STICKY
                val size = intent.getLongExtra(EXTRA_MODEL_SIZE, 0L)
                val sha = intent.getStringExtra(EXTRA_MODEL_SHA) ?: ""
                // The old engine must stop before the spec changes, or it would keep serving the
                // old file.
                stopEngineOnly()                              // 换模型前先停掉旧引擎
                // The spec is saved before reloadSpec so the downloader reads the new values, and
                // progress is reset before start so the new download begins from zero.
                ModelDownloader.saveSpec(this, id, file, size, sha)
                downloader.reloadSpec()
                // The worker is told the model is unavailable until the READY path reports true
                // again.
                worker?.updateModelState(id, false)
                // 清除旧的下载进度
                ModelDownloader.resetDownload(this)
                downloader.start(coreBase(), getSharedPreferences("nebula", MODE_PRIVATE).getBoolean("allow_metered", false))
                // 下载完成由 ready→ensureEngine→worker.updateModelState 自动重挂在线
                return START_STICKY
            }
            // A null intent is what a sticky restart delivers, so a restart takes the same path as
            // an explicit start.
            ACTION_START, null -> {
                getSharedPreferences("nebula", MODE_PRIVATE).edit().putBoolean("want_running", true).apply()
            }
            else -> return START_STICKY
        }

        // When an intent is present, a missing extra reads as false; the stored preference applies
        // only when the intent is null.
        val allowMetered = intent?.getBooleanExtra(EXTRA_METERED, false)
            ?: getSharedPreferences("nebula", MODE_PRIVATE).getBoolean("allow_metered", false)
        getSharedPreferences("nebula", MODE_PRIVATE).edit().putBoolean("allow_metered", allowMetered).apply()
        // 模型状态与任务连接解耦：先登记星核，再处理模型
        startWorker() // 模型就绪后由 ensureEngine 回写模型状态

        // If the file is already present, verification runs in the background while the engine
        // starts.
        if (ModelDownloader.isReady(this)) {
            // 已有模型：后台校验并启动引擎
            downloader.verifyAsync()
            ensureEngine()
        } else downloader.start(coreBase(), allowMetered) // 模型未就绪则开始下载
        return START_STICKY     // 被杀后由系统重启
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 任务被划走后服务仍在后台运行
        updateNotification(buildNotification("星点后台运行中", "已切到后台，继续保持星核连接", 100, true))
        super.onTaskRemoved(rootIntent)
    }

    /**
     * want_running is read after shutdown, which does not touch it, so only ACTION_STOP or a purge
     * prevents the keep-alive wake.
     */
    override fun onDestroy() {
        if (instance === this) instance = null
        netCallback?.let { runCatching { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) } }
        netCallback = null
        releaseLocks()
        getSharedPreferences("nebula", MODE_PRIVATE).edit()
            .putString("last_service_event", "${System.currentTimeMillis()} destroy").apply()
        shutdown()
        // 未显式退出（want_running=true）则唤起保活任务
        if (getSharedPreferences("nebula", MODE_PRIVATE).getBoolean("want_running", false))
            KeepAliveJobService.wake(this)
        super.onDestroy()
    }

    /**
     * Publishes to the bus directly rather than through publish, on the calling thread.
     */
    private fun shutdown() {
        worker?.stop(); worker = null
        runCatching { engineProcess?.destroy() }; engineProcess = null
        engineStatus = "stopped"; StarPointBus.publishEngine("stopped", "已停止")
    }

    /** 只停引擎不停服务：换模型时使用。 */
    private fun stopEngineOnly() {
        // Leaves the worker connected and marks the engine idle, so the service can wait for a new
        // model.
        runCatching { engineProcess?.destroy() }; engineProcess = null
        engineStatus = "idle"; StarPointBus.publishEngine("idle", "引擎已停止，等待模型")
    }

    /** 启动本机引擎；健康检查通过后再接入星核。 */
    private fun ensureEngine() {
        if (engineStarting) return
        // A live engine only needs the worker refreshed, not a new launch.
        if (engineProcess?.let { isAlive(it) } == true) { startWorker(); return }
        engineStarting = true
        publish("starting", "正在加载模型…")
        Thread {
            try {
                val gguf = ModelDownloader.modelFile(this)
                val spec = ModelDownloader.spec(this)
                // 此处只校验大小，不重复计算 SHA
                if (!gguf.exists() || gguf.length() != spec.size)
                    throw RuntimeException("模型文件不完整")

                // 引擎以 .so 形式放在本机库目录
                val libDir = applicationInfo.nativeLibraryDir
                // The binary is looked up by fixed name in the native library directory; a missing
                // file ends the attempt with an error.
                val binary = File(libDir, "libllama_server.so")
                if (!binary.exists()) throw RuntimeException("引擎缺失")

                val logFile = File(filesDir, "llama-server.log")
                // Files over 1,000,000 bytes are deleted here; pumpLog also overwrites the log on
                // every launch.
                if (logFile.exists() && logFile.length() > 1_000_000) logFile.delete()

                // 省电模式：减少线程数与上下文长度
                val ps = getSharedPreferences("nebula", MODE_PRIVATE).getBoolean("power_save", false)
                // Power-save halves both the threads and the context size: 2 and 2048 instead of 4
                // and 4096.
                val threads = if (ps) "2" else "4"
                val ctxSize = if (ps) "2048" else "4096"
                // Binds to the loopback address on port 8080, the same port healthOk polls.
                val cmd = mutableListOf(
                    binary.absolutePath,
                    "-m", gguf.absolutePath, "--host", "127.0.0.1", "--port", "8080",
                    "-c", ctxSize, "-t", threads, "-b", "512",
                    "--temp", "0.7", "--top-p", "0.95", "--top-k", "20",
                    "--presence-penalty", "1.2", "--repeat-penalty", "1.0",
                    "--jinja",
                )
                // 首轮带 --jinja；启动失败则去掉 --jinja 再试一轮
                var up = false
                // Round 0 runs with --jinja; round 1 runs only if the first process never passed
                // the health check.
                for (round in 0..1) {
                    // Removes the single --jinja entry from the argument list.
                    if (round == 1) cmd.remove("--jinja")
                    val pb = ProcessBuilder(cmd)
                    // Lets the binary find its companion libraries in the same directory.
                    pb.environment()["LD_LIBRARY_PATH"] = libDir
                    // Merges stderr into stdout so pumpLog captures both in one log.
                    pb.redirectErrorStream(true)
                    val running = pb.start().also { engineProcess = it }
                    pumpLog(running, logFile)
                    var ok = false
                    // Up to 240 one-second polls, about four minutes per round; the loop ends
                    // early if the process exits, and every fifth second updates the message, e.g.
                    // "… 10s".
                    for (s in 1..240) {
                        Thread.sleep(1000)
                        if (healthOk()) { ok = true; break }
                        if (!isAlive(running)) break
                        if (s % 5 == 0) publish("starting", "正在加载模型… ${s}s")
                    }
                    if (ok) { up = true; break }
                    // shutdown, stopEngineOnly or doPurge took the process meanwhile: no further round.
                    if (engineProcess !== running) return@Thread
                    // A failed round kills its own process before the next round or the error
                    // report.
                    runCatching { running.destroy() }; engineProcess = null
                }
                if (up) {
                    publish("running", "待命中")
                    updateNotification(buildNotification("星点运行中", "引擎就绪，正在接入星核", 100, true))
                    // Reported before startWorker so an existing worker sees the model as ready; a
                    // null worker gets it through the isReady snapshot in startWorker.
                    worker?.updateModelState(spec.id, true)
                    startWorker()
                } else {
                    // Ends the message with the last 300 bytes of the engine log.
                    publish("error", "引擎启动失败：${tail(logFile, 300)}")
                    worker?.updateModelState(spec.id, false)
                }
            } catch (e: Throwable) {
                // Covers the size check, the missing binary and any failure to start the process.
                publish("error", e.message ?: "引擎启动失败")
                worker?.updateModelState(ModelDownloader.spec(this).id, false)
            } finally {
                engineStarting = false
            }
        }.start()
    }

    // 已有 worker 时只更新模型状态、必要时重连
    private fun startWorker() {
        // With an existing worker, only the model state is refreshed and a reconnect is forced if
        // it is not connected.
        val spec = ModelDownloader.spec(this)
        if (worker != null) {
            worker!!.updateModelState(spec.id, ModelDownloader.isReady(this))
            if (!worker!!.connected) worker!!.forceReconnect()
            return
        }
        val p = getSharedPreferences("nebula", MODE_PRIVATE)
        val deviceId = p.getString("device_id", "") ?: ""
        // A device id is created once and persisted: "sp_" followed by the first 8 hex characters
        // of a random UUID, 11 characters in all.
        val id = if (deviceId.isEmpty()) {
            val gen = "sp_" + UUID.randomUUID().toString().replace("-", "").take(8)
            p.edit().putString("device_id", gen).apply(); gen
        } else deviceId
        // An absent token is passed as an empty string.
        val token = p.getString("token", "") ?: ""

        // The worker starts with the ready state read now; ensureEngine updates it once the engine
        // passes its health check.
        worker = StarPointWorker(this, coreBase(), id, token, spec.id, ModelDownloader.isReady(this))
        worker!!.start()
        updateNotification(buildNotification("星点运行中", "已连接星核，等待任务", 100, true))
    }

    /** 一键解绑：停止引擎与连接，清空模型、文件与配置，然后停止服务。 */
    private fun doPurge() {
        // 停 worker / 引擎
        worker?.stop(); worker = null
        runCatching { engineProcess?.destroyForcibly() }; engineProcess = null
        // 删模型
        ModelDownloader.purgeAll(this)
        getExternalFilesDir("models")?.deleteRecursively()
        // 清空 filesDir / cacheDir / codeCacheDir
        runCatching { filesDir?.listFiles()?.forEach { it.deleteRecursively() } }
        runCatching { cacheDir?.listFiles()?.forEach { it.deleteRecursively() } }
        runCatching { codeCacheDir?.deleteRecursively() }
        // Clearing every key also removes device_id, so the next startWorker creates a new id, and
        // removes want_running, so the onDestroy after stopSelf does not wake the keep-alive job.
        getSharedPreferences("nebula", MODE_PRIVATE).edit().clear().apply()   // 清空凭证与身份
        releaseLocks()
        StarPointBus.publishEngine("idle", "本机已解绑，算力缓存与模型已清除")
        stopForeground(true)
        stopSelf()
    }

    /**
     * Each lock sits in its own runCatching, so a failure on one still lets the other be taken.
     */
    private fun acquireLocks() {
        runCatching {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvvaNex:StarPoint")
            // Not reference counted, so one release frees the lock however often it was acquired.
            wl.setReferenceCounted(false)
            wl.acquire(); wakeLock = wl
        }
        runCatching {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager  // appcontext 防泄露
            @Suppress("DEPRECATION")
            val wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "EvvaNex:StarPointWifi")
            wl.setReferenceCounted(false)
            wl.acquire(); wifiLock = wl
        }
    }

    // 网络恢复时立即重连星核
    private fun watchNetwork() {
        runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    worker?.forceReconnect()
                }
            }
            cm.registerDefaultNetworkCallback(cb)
            netCallback = cb
        }
    }

    private fun releaseLocks() {
        // The isHeld check keeps a release from running on a lock that was never acquired or is
        // already released.
        runCatching { wakeLock?.let { if (it.isHeld) it.release() } }
        runCatching { wifiLock?.let { if (it.isHeld) it.release() } }
        wakeLock = null; wifiLock = null
    }

    // 旧的临时隧道地址自动改回默认核心地址；返回去掉 /app 后缀与末尾斜杠的地址
    private fun coreBase(): String {
        val p = getSharedPreferences("nebula", MODE_PRIVATE)
        val current = p.getString("core_url", "https://core-host.example/app/") ?: ""
        val fixed = if (current.contains("legacy-tunnel-one.example")
            || current.contains("legacy-tunnel-two.example")) {
            val u = "https://core-host.example/app/"
            p.edit().putString("core_url", u).apply()
            u
        } else current
        return fixed.replace(Regex("/app/?$"), "").trimEnd('/')
    }

    // 每天最多清理一次缓存目录
    private fun cleanupCacheDaily() {
        val p = getSharedPreferences("nebula", MODE_PRIVATE)
        val last = p.getLong("cache_cleaned_at", 0L)
        // The limit is 86,400,000 ms; with no stored time, last is 0, so the first run always
        // cleans.
        if (System.currentTimeMillis() - last < 24 * 3600 * 1000L) return
        try {
            cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
            // The time is stored only if the deletion finished without throwing.
            p.edit().putLong("cache_cleaned_at", System.currentTimeMillis()).apply()
        } catch (_: Throwable) { }
    }

    private fun publish(status: String, msg: String) {
        // The fields change at once on the calling thread, while the bus update waits for the main
        // looper.
        engineStatus = status; engineMessage = msg
        main.post { StarPointBus.publishEngine(status, msg) }
    }

    /**
     * Only a 200 counts as healthy; a refused connection while the model loads, or any other
     * exception, gives false.
     */
    private fun healthOk(): Boolean {
        return try {
            (URL("http://127.0.0.1:8080/health").openConnection() as HttpURLConnection).run {
                // Short timeouts keep each probe well inside the one-second polling loop.
                connectTimeout = 1500; readTimeout = 1500
                val ok = responseCode == 200; disconnect(); ok
            }
        } catch (_: Throwable) { false }
    }

    // exitValue() 在进程仍运行时抛 IllegalThreadStateException
    private fun isAlive(p: Process?): Boolean = try {
        // exitValue returns only once the process has ended, so a normal return means dead; a null
        // process also counts as dead.
        if (p == null) false else { p.exitValue(); false }
    } catch (_: IllegalThreadStateException) {
        true
    } catch (_: Throwable) { false }

    private fun pumpLog(proc: Process, log: File) {
        // Opening the file without append truncates it, so the log holds only the current launch;
        // each chunk is flushed so tail sees the latest output.
        val t = Thread {
            try {
                proc.inputStream.use { inp ->
                    FileOutputStream(log).use { out ->
                        val buf = ByteArray(8192)
                        while (true) { val n = inp.read(buf); if (n < 0) break; out.write(buf, 0, n); out.flush() }
                    }
                }
            } catch (_: Throwable) { }
        }
        // A daemon thread, so it does not keep the process alive; it ends when the engine's output
        // stream closes.
        t.isDaemon = true; t.start()
        pump = t
    }

    /**
     * Reads the last n bytes: for a 1000-byte log and n = 300 it seeks to 700 and reads 300,
     * joined into one line; any failure returns the fallback text.
     */
    private fun tail(file: File, n: Int): String = try {
        RandomAccessFile(file, "r").use { raf ->
            val len = raf.length()
            val start = maxOf(0, len - n)
            raf.seek(start)
            val buf = ByteArray((len - start).toInt()); raf.readFully(buf)
            String(buf, Charsets.UTF_8).replace("\n", " ")
        }
    } catch (_: Throwable) { "无日志" }

    /**
     * Uses decimal units, for example 1_230_000_000 gives "1.23 GB" and 999 gives "999 B".
     */
    private fun sizeText(b: Long): String = when {
        b >= 1_000_000_000 -> String.format("%.2f GB", b / 1e9)
        b >= 1_000_000     -> String.format("%.0f MB", b / 1e6)
        b >= 1_000         -> String.format("%.0f KB", b / 1e3)
        else               -> "$b B"
    }
    /**
     * Zero or negative speeds print as "0 KB/s" instead of "0 B/s".
     */
    private fun speedText(bps: Long): String = if (bps <= 0) "0 KB/s" else "${sizeText(bps)}/s"

    // 通知
    private fun createChannel() {
        // Notification channels exist only from Android O; low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "星点运行状态", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }

    /**
     * The bar shows only for 1..99, so 0 and 100 both give a notification without progress.
     */
    private fun buildNotification(title: String, text: String, progress: Int, ongoing: Boolean): Notification {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
                else @Suppress("DEPRECATION") Notification.Builder(this)
        b.setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(ongoing).setOnlyAlertOnce(true)
        if (progress in 1..99) b.setProgress(100, progress, false)
        return b.build()
    }

    private fun enterForeground(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // From Android Q the foreground service type is passed as data sync.
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTIFY_ID, n)
    }

    /**
     * Posting under NOTIFY_ID replaces the foreground notification instead of adding a new one.
     */
    private fun updateNotification(n: Notification) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_ID, n)
    }

    companion object {
        const val ACTION_START = "com.evvanex.starpoint.action.START"
        const val ACTION_CONNECT = "com.evvanex.starpoint.action.CONNECT"   // 只连接星核
        const val ACTION_STOP  = "com.evvanex.starpoint.action.STOP"
        const val ACTION_CANCEL = "com.evvanex.starpoint.action.CANCEL"
        const val ACTION_SET_MODEL = "com.evvanex.starpoint.action.SET_MODEL"
        const val EXTRA_MODEL_ID = "model_id"; const val EXTRA_MODEL_FILE = "model_file"
        const val EXTRA_MODEL_SIZE = "model_size"; const val EXTRA_MODEL_SHA = "model_sha"
        const val EXTRA_METERED = "metered"
        const val CHANNEL_ID = "starpoint"
        const val NOTIFY_ID = 1001

        /** 当前运行中的服务实例。 */
        @Volatile private var instance: StarPointService? = null

        /** 启动服务：下载或启动模型并连上星核。 */
        fun start(ctx: Context, allowMetered: Boolean) {
            // On Android O and later the service must be started as a foreground service when the
            // app may be in the background.
            val i = Intent(ctx, StarPointService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_METERED, allowMetered)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        /** 只连接星核，不下载模型。 */
        fun connectOnly(ctx: Context) {
            val i = Intent(ctx, StarPointService::class.java).setAction(ACTION_CONNECT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        fun cancelDownload(ctx: Context) {
            ctx.startService(Intent(ctx, StarPointService::class.java).setAction(ACTION_CANCEL))
        }

        fun stopAll(ctx: Context) {
            ctx.startService(Intent(ctx, StarPointService::class.java).setAction(ACTION_STOP))
        }

        fun setModel(ctx: Context, id: String, file: String, size: Long, sha: String) {
            val i = Intent(ctx, StarPointService::class.java).setAction(ACTION_SET_MODEL)
                .putExtra(EXTRA_MODEL_ID, id).putExtra(EXTRA_MODEL_FILE, file)
                .putExtra(EXTRA_MODEL_SIZE, size).putExtra(EXTRA_MODEL_SHA, sha)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        /** 应答解绑请求：仅在有 worker 时转交，否则忽略。 */
        fun confirmUnbind(ctx: Context, requestId: String, accept: Boolean) {
            // Does nothing when no service or worker exists.
            instance?.worker?.confirmUnbind(requestId, accept)
        }

        /**
         * Returns false when no service or worker exists.
         */
        fun requestPair(ctx: Context): Boolean = instance?.worker?.requestPair() == true

        /** 账号变更后让现有 worker 重连。 */
        fun refreshAccount(ctx: Context) { instance?.worker?.forceReconnect() }

        /** 服务运行中由服务自行清理；否则直接删除模型、缓存并清空配置。 */
        fun purgeAll(ctx: Context) {
            // Without a running service, the fallback deletes models, cache entries and
            // preferences, but does not touch filesDir or codeCacheDir.
            instance?.doPurge() ?: run {
                ModelDownloader.purgeAll(ctx)
                runCatching { ctx.cacheDir?.listFiles()?.forEach { it.deleteRecursively() } }
                ctx.getSharedPreferences("nebula", Context.MODE_PRIVATE).edit().clear().apply()
            }
        }
    }
}
