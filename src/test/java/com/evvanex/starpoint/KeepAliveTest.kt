/*
 * Tests the keep-alive path. Connecting schedules the periodic job, and destroying the service
 * while it is wanted schedules the wake job. Running that job starts the service again. stopAll
 * clears want_running, so a later job run starts nothing and no engine outlives the stop.
 */
package com.evvanex.starpoint

import android.app.Application
import android.app.job.JobScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val h = Harness()
    private val jobs = h.app.getSystemService(JobScheduler::class.java)!!
    private val host = shadowOf(h.app as Application)

    @After fun close() = h.close()

    /**
     * Counts live child processes whose command line names the engine binary.
     */
    private fun engines() = ProcessHandle.current().descendants()
        .filter { it.isAlive && it.info().commandLine().orElse("").contains("libllama_server.so") }.count()

    /**
     * Calls onStartJob directly; the job reads want_running from the prefs to decide whether to
     * start the service.
     */
    private fun runJob() = Robolectric.buildService(KeepAliveJobService::class.java).create().get().onStartJob(null)

    @Test fun destroyWhileWantedWakesTheJobThatStartsTheService() {
        StarPointService.connectOnly(h.app)
        h.step()
        assertNotNull(jobs.getPendingJob(KeepAliveJobService.PERIODIC_JOB_ID))
        // Destroying the service without stopAll, as the system may do, must leave the wake job
        // scheduled.
        h.service!!.destroy(); h.service = null
        assertNotNull(jobs.getPendingJob(KeepAliveJobService.WAKE_JOB_ID))
        runJob()
        assertEquals(StarPointService.ACTION_START, host.nextStartedService.action)
    }

    @Test fun stopAllStopsForGood() {
        StarPointService.connectOnly(h.app)
        h.step()
        StarPointService.stopAll(h.app)
        h.step()
        assertNull(h.service)
        assertEquals("stopped", StarPointBus.engineStatus)
        assertFalse(h.prefs.getBoolean("want_running", true))
        assertNull(jobs.getPendingJob(KeepAliveJobService.WAKE_JOB_ID))
        runJob()
        assertNull(host.nextStartedService)

        // Stopped while the engine still loads: no second engine is started after it.
        h.readyModel("m.gguf")
        StarPointService.start(h.app, false)
        h.waitFor("engine spawned") { engines() > 0 }
        StarPointService.stopAll(h.app)
        h.step()
        // The 3-second pause lets a loading engine finish or fail, so any restart after the stop
        // would show up in the count.
        Thread.sleep(3000)
        assertEquals(0L, engines())
        assertEquals("stopped", StarPointBus.engineStatus)
    }
}
