// Stand-in for datatransport's JobInfoSchedulerService.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    /**
     * Only returns true, whereas datatransport's service also starts an upload that later calls
     * jobFinished.
     */
    override fun onStartJob(p: JobParameters?) = true

    override fun onStopJob(p: JobParameters?) = false
}
