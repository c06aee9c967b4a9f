/*
 * Restarts StarPointService from a JobScheduler job, but only while the "want_running" preference
 * is true. schedule registers a job that repeats every 15 minutes. wake registers a one-off job
 * that runs between 1 and 10 seconds later. Both jobs target this class, so every run goes through
 * onStartJob, which passes the stored allow_metered flag to StarPointService.start.
 */
package com.evvanex.starpoint

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * 保活任务：want_running 为真时重新拉起 StarPointService；显式退出后什么也不做。
 */
class KeepAliveJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val p = getSharedPreferences("nebula", MODE_PRIVATE)
        if (p.getBoolean("want_running", false)) StarPointService.start(this, p.getBoolean("allow_metered", false))
        // Returning false tells the system the work finished on this thread, so no jobFinished
        // call is owed.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        const val PERIODIC_JOB_ID = 7001
        const val WAKE_JOB_ID = 7002

        /** 注册周期任务（系统允许的最短周期 15 分钟）。 */
        fun schedule(ctx: Context) {
            scheduler(ctx).schedule(builder(ctx, PERIODIC_JOB_ID).setPeriodic(15 * 60 * 1000L).build())
        }

        /** 尽快运行一次。 */
        fun wake(ctx: Context) {
            scheduler(ctx).schedule(builder(ctx, WAKE_JOB_ID).setMinimumLatency(1000).setOverrideDeadline(10_000).build())
        }

        private fun builder(ctx: Context, id: Int) =
            JobInfo.Builder(id, ComponentName(ctx, KeepAliveJobService::class.java))

        private fun scheduler(ctx: Context) = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    }
}
