/*
 * Posts the missed-call notification from the SDK's preferences, returning first if
 * SHOW_MISSED_CALL is false, which is true when unset. It creates the missed-call channel where
 * channels exist, then posts a notification titled with the prefix and the caller's name, or the
 * number when the name is blank.
 */
package vn.velneno.omicall.omisdk.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belnotix.omisdk.R
import vn.velneno.omicall.omisdk.const_.PrefConstants
import vn.velneno.omicall.omisdk.utils.AppUtils
import vn.velneno.omicall.omisdk.utils.PrefManager

/**
 * The missed-call notification, on the missed-call channel, unless the host app turned it off
 * with configPushNotification(showMissedCall = false).
 */
fun showAnotherCallTypeNotification(
    context: Context,
    number: String,
    userName: String,
    gender: String,
    uuid: String,
    isVideo: Boolean,
    isDeniedCall: Boolean = false
) {
    val pref = (PrefManager.instance ?: PrefManager(context)).pref()
    if (!pref.getBoolean(PrefConstants.SHOW_MISSED_CALL, true)) return
    val channelId = pref.getString(PrefConstants.MISSED_CHANNEL_ID, "").orEmpty()
    val channelName = pref.getString(PrefConstants.MISSED_CHANNEL_NAME, "").orEmpty()
    val prefix = pref.getString(PrefConstants.NOTIFICATION_MISSED_CALL_PREFIX, null).orEmpty()
    val icon = pref.getString(PrefConstants.NOTIFICATION_ICON, "")
    // getIdentifier returns 0 when the host has no drawable of that name, and the builder then
    // falls back to R.drawable.ic_notification.
    val resId = context.resources.getIdentifier("${context.packageName}:drawable/$icon", null, null)
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Creating a channel whose id already exists does not add a second channel.
        notificationManager.createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
    // With the prefix "Missed call", a blank name and number "0901", the title is "Missed call
    // 0901". With an empty prefix, trim drops the leading space.
    val notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(if (resId == 0) R.drawable.ic_notification else resId)
        .setContentTitle("$prefix ${userName.ifBlank { number }}".trim())
        .setContentText(number)
        .setAutoCancel(true)
        .build()
    notificationManager.notify(AppUtils.getNotificationId(), notification)
}
