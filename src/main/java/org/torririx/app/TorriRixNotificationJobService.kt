/*
 * Runs the periodic feed poll on a background thread, then reports completion to the scheduler
 * unless the job was stopped first.
 */
package org.torririx.app

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

class TorriRixNotificationJobService : JobService() {
    @Volatile private var running = false

    override fun onStartJob(params: JobParameters): Boolean {
        running = true
        thread(name = "TorriRixAlertPoll") {
            TorriRixNotifications.checkFeed(applicationContext)
            // Skipped after onStopJob; returning true there already asks the scheduler to retry.
            if (running) jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running = false
        return true
    }
}
