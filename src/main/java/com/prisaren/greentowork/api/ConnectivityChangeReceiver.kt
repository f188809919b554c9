/*
 * Hands each received broadcast to SyncSchedulerService as queued work, whatever the intent's
 * action.
 */
package com.prisaren.greentowork.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Enqueues sync work when a broadcast is received.
 */
class ConnectivityChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val workIntent = Intent(context, SyncSchedulerService::class.java)
        // With a null context nothing is enqueued and the broadcast is dropped.
        context?.let { SyncSchedulerService.enqueueWork(it, workIntent) }
    }
}
