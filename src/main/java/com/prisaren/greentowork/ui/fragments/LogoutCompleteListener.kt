/*
 * Handles the end of a logout task. On success it cancels every scheduled job and notification,
 * then opens the login screen and closes the current activity. On failure it shows a short toast.
 */
package com.prisaren.greentowork.ui.fragments

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.prisaren.greentowork.ui.NotificationsScheduler
import com.prisaren.greentowork.ui.activities.LoginActivity
import com.evernote.android.job.JobManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LogoutCompleteListener(internal val context: Context, internal val settings: FragmentSettings) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            // Drop all scheduled work before going back to the login screen
            JobManager.instance().cancelAll()
            NotificationsScheduler.cancelNotifications(context)

            settings.startActivity(Intent(settings.activity, LoginActivity::class.java))
            // Finishing the host activity stops back navigation from returning to it after logout;
            // the safe call skips this when no activity is attached.
            settings.activity?.finish()
        } else {
            Toast.makeText(settings.activity, "Could not logout, try again later!", Toast.LENGTH_SHORT).show()
        }
    }

}
