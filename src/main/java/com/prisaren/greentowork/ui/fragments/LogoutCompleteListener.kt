package com.prisaren.greentowork.ui.fragments

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.prisaren.greentowork.ui.NotificationsScheduler
import com.prisaren.greentowork.ui.activities.LoginActivity
import com.evernote.android.job.JobManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LogoutCompleteListener<TResult>(internal val context: Context, internal val settings: FragmentSettings) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            // Drop all scheduled work before going back to the login screen
            JobManager.instance().cancelAll()
            NotificationsScheduler.cancelNotifications(context)

            settings.startActivity(Intent(settings.activity, LoginActivity::class.java))
            val activity = settings.activity
            activity?.finish()
        } else {
            val message: CharSequence?
            message = "Could not logout, try again later!"
            val toast = Toast.makeText(settings.activity, message, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

}
