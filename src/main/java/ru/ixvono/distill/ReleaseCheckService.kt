/*
 * Runs a periodic background check for new releases and articles through JobScheduler. schedule()
 * registers or cancels the job as the setting changes. onStartJob runs the enabled AppNews checks
 * on a main-thread coroutine and reports completion. onStopJob cancels that coroutine.
 */
package ru.ixvono.distill

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReleaseCheckService : JobService() {
    private var check: Job? = null

    companion object {
        private const val JOB_ID = 222

        fun schedule(context: Context, enabled: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (!enabled) { scheduler.cancel(JOB_ID); return }
            // Scheduling the same ID again would replace the pending job, so an existing job keeps
            // its current period.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, ReleaseCheckService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(30 * 60 * 1000L)
                    .setPersisted(true)
                    .build()
            )
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val news = AppNews(this)
        // Returning false tells the system no work is running, so the job ends at once.
        if ((!news.updates && !news.articleAlerts) || !PushDevice.permission(this)) return false
        check = CoroutineScope(Dispatchers.Main).launch {
            if (news.updates) news.checkRelease()
            if (news.articleAlerts) news.checkArticles()
            // Passing false asks for no extra reschedule, because the periodic schedule brings the
            // next run.
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        check?.cancel()
        // Returning true asks the system to retry the interrupted run later.
        return true
    }
}
