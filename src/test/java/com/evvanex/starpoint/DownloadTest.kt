/*
 * Robolectric tests for downloading a model and starting the engine through StarPointService,
 * driven by Harness, which serves model files and plays DownloadManager. Each test writes a model
 * of known size and saves or sets its spec with a SHA-256, then starts the service. It waits on
 * StarPointBus for a download state or engine status. It then checks the model file, the
 * notification title, DownloadManager's request count or the engine's log.
 */
package com.evvanex.starpoint

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import com.evvanex.starpoint.ModelDownloader.State
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val h = Harness()

    @After fun close() = h.close()

    private fun state() = StarPointBus.download?.state
    private fun engineLog() = File(h.app.filesDir, "llama-server.log").readText()
    /**
     * Reads the title of the notification shown under NOTIFY_ID, so the service must be running.
     */
    private fun title() = shadowOf(h.service!!.get().getSystemService(NotificationManager::class.java))
        .getNotification(StarPointService.NOTIFY_ID).extras.getString(Notification.EXTRA_TITLE)

    @Test fun downloadedModelIsCheckedAgainstItsHashThenTheEngineRuns() {
        val sha = h.makeModel("a.gguf", 4096)
        // The saved hash is not the model's, so the check must end in ERROR and the downloaded
        // file must be removed.
        ModelDownloader.saveSpec(h.app, "a", "a.gguf", 4096, "0".repeat(64))
        StarPointService.start(h.app, false)
        h.waitFor("wrong hash refused") { state() == State.ERROR }
        assertFalse(ModelDownloader.modelFile(h.app).exists())
        assertEquals("下载失败", title())

        // setModel with the true hash is expected to download again and start the engine, whose
        // log then names the file.
        StarPointService.setModel(h.app, "a", "a.gguf", 4096, sha)
        h.waitFor("engine running") { StarPointBus.engineStatus == "running" }
        assertEquals(State.READY, state())
        assertTrue(engineLog().contains("a.gguf"))
    }

    @Test fun partialModelIsResumedByRangeAndChecked() {
        val sha = h.makeModel("b.gguf", 300_000)
        ModelDownloader.saveSpec(h.app, "b", "b.gguf", 300_000, sha)
        val whole = h.models.resolve("b.gguf").readBytes()
        // Leaves the first 100,000 of 300,000 bytes in place, so the service must fetch the rest
        // by Range itself; the zero DownloadManager request count below shows it did not enqueue a
        // download.
        ModelDownloader.modelFile(h.app).writeBytes(whole.copyOf(100_000))
        StarPointService.start(h.app, false)
        h.waitFor("resumed model ready") { state() == State.READY }
        assertArrayEquals(whole, ModelDownloader.modelFile(h.app).readBytes())
        assertEquals(0, shadowOf(h.app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test fun wifiOnlyUnlessMeteredAndTheAdvertisedLineIsTaken() {
        h.makeModel(ModelDownloader.FILE_NAME, 1000)
        // Keeps the later enqueued download pending, so cancelDownload finds it still in progress.
        h.serving = false
        h.wifi(false)
        StarPointService.start(h.app, false)
        h.waitFor("waiting for Wi-Fi") { state() == State.WAITING_WIFI }
        assertEquals("等待 Wi-Fi", title())

        h.wifi(true)
        // The saved URL uses localhost and an /app/ path, yet the asserted URI is built on h.base,
        // so the address the core advertises is taken over the saved one.
        h.prefs.edit().putString("core_url", h.base.replace("127.0.0.1", "localhost") + "/app/").apply()
        StarPointService.start(h.app, false)
        val dm = shadowOf(h.app.getSystemService(DownloadManager::class.java))
        h.waitFor("download enqueued") { dm.requestCount == 1 }
        assertEquals("${h.base}/assets/models/${ModelDownloader.FILE_NAME}", shadowOf(dm.getRequest(1)!!).uri.toString())

        StarPointService.cancelDownload(h.app)
        h.waitFor("download canceled") { state() == State.NOT_DOWNLOADED }
        // Cancelling removes the request from DownloadManager, leaving a count of 0.
        assertEquals(0, dm.requestCount)
    }

    @Test fun engineDropsJinjaOnItsSecondTryAndReportsItsLogOnFailure() {
        val binary = File(h.app.applicationInfo.nativeLibraryDir, "libllama_server.so")
        // Moving the engine binary aside makes the service report it as absent; it is moved back
        // before the next step.
        binary.renameTo(File(binary.path + ".off"))
        h.readyModel("c.gguf")
        StarPointService.start(h.app, false)
        h.waitFor("engine missing") { StarPointBus.engineStatus == "error" }
        assertEquals("引擎缺失", StarPointBus.engineMessage)

        File(binary.path + ".off").renameTo(binary)
        // 2048 zero bytes lack the GGUF header, so the engine fails and its log text is expected
        // in engineMessage.
        ModelDownloader.modelFile(h.app).writeBytes(ByteArray(2048))
        StarPointService.start(h.app, false)
        h.waitFor("engine failed") { StarPointBus.engineStatus == "error" && StarPointBus.engineMessage != "引擎缺失" }
        assertTrue(StarPointBus.engineMessage.contains("is not a GGUF model"))

        // The model lacks the chat-template marker; per the test's name, the retry without --jinja
        // is expected to bring the engine up.
        h.readyModel("d.gguf", template = false)
        StarPointService.start(h.app, false)
        h.waitFor("engine running without --jinja") { StarPointBus.engineStatus == "running" }
    }

    @Test fun setModelStopsTheEngineAndDownloadsTheNewModel() {
        h.readyModel("e.gguf")
        StarPointService.start(h.app, false)
        h.waitFor("first engine running") { StarPointBus.engineStatus == "running" && h.device()?.optBoolean("ready") == true }

        val sha = h.makeModel("f.gguf", 4096)
        StarPointService.setModel(h.app, "f", "f.gguf", 4096, sha)
        // One step is enough for setModel to stop the running engine before the new download
        // starts.
        h.step()
        assertNotEquals("running", StarPointBus.engineStatus)
        h.waitFor("new model reported not ready") { h.device()!!.getString("model") == "f" && !h.device()!!.getBoolean("ready") }
        h.waitFor("new model ready") { h.device()!!.getBoolean("ready") && StarPointBus.engineStatus == "running" }
        assertTrue(engineLog().contains("f.gguf"))
        // The previous model file is deleted once the new one is in use.
        assertFalse(ModelDownloader.modelsDir(h.app).resolve("e.gguf").exists())
    }

    @Test fun purgeAllWithTheServiceRunningClearsModelsFilesAndPrefs() {
        h.readyModel("g.gguf")
        StarPointService.start(h.app, false)
        h.waitFor("engine running") { StarPointBus.engineStatus == "running" }
        StarPointService.purgeAll(h.app)
        h.step()
        // purgeAll makes the service stop itself, and the harness then destroys it and clears
        // service.
        assertEquals(null, h.service)
        assertTrue(ModelDownloader.modelsDir(h.app).listFiles()!!.isEmpty())
        assertFalse(File(h.app.filesDir, "llama-server.log").exists())
        // Every preference except last_service_event is gone after the purge.
        assertEquals(setOf("last_service_event"), h.prefs.all.keys)
    }
}
