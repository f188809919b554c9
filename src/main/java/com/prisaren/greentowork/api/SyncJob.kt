/*
 * Runs one data sync as a background job, blocking the job thread until the job returned by
 * syncData finishes, then reporting success.
 */
package com.prisaren.greentowork.api

import com.prisaren.greentowork.ui.AppClass
import com.evernote.android.job.Job
import kotlinx.coroutines.experimental.runBlocking

class SyncJob : Job() {

    override fun onRunJob(params: Params): Result {
        return runBlocking {
            syncData(context.applicationContext as AppClass).join()
            Result.SUCCESS
        }
    }
}
