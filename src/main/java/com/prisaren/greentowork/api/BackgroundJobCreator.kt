/*
 * Builds a SyncJob for every job tag, ignoring the tag's value.
 */
package com.prisaren.greentowork.api

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class BackgroundJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        return SyncJob()
    }
}
