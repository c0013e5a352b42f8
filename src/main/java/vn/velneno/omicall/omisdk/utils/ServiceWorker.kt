/*
 * A WorkManager worker that, when run, starts NotificationService with the action
 * "notification_cancelled", passing the user uuid, video flag and user name read from
 * NotificationService's companion state and the phone number from OmiClient.prePhoneNumber.
 */
package vn.velneno.omicall.omisdk.utils

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import vn.velneno.omicall.omisdk.OmiClient
import vn.velneno.omicall.omisdk.service.NotificationService

class ServiceWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val context = applicationContext
        val cancelIntent = Intent(context, NotificationService::class.java).apply {
            putExtra("user_uuid", NotificationService.uuid)
            action = "notification_cancelled"
            putExtra("number", OmiClient.prePhoneNumber)
            putExtra("isVideo", NotificationService.isVideo)
            // A null user name is sent as an empty string, so this extra is never null.
            putExtra("userName", NotificationService.userName ?: "")
        }
        context.startService(cancelIntent)
        return Result.success()
    }
}
