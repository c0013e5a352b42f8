/*
 * Turns FCM push broadcasts of type "voip" into an incoming call. The caller's fields are copied
 * into static fields on NotificationService and that service is started. Then either a full-screen
 * notification is posted (app in background) or the call goes to OmiClient (app in foreground). On
 * the notification path, handlePostNotification loads the avatar, then
 * showCallIncomingNotification builds the notification from getIncomingCallNotificationView and
 * starts the ringtone and vibration through runAffect. The view reads NotificationService.userName
 * and phoneNumber, so onReceive must set them before the notification is built; stopAffect ends
 * the effects through the shared companion fields.
 */
package vn.velneno.omicall.omisdk.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.webkit.URLUtil
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.RemoteMessage
import com.belnotix.omisdk.R

import vn.velneno.omicall.omisdk.IncomingCallActivity
import vn.velneno.omicall.omisdk.OmiClient
import vn.velneno.omicall.omisdk.service.NotificationService
import vn.velneno.omicall.omisdk.utils.AppUtils
import vn.velneno.omicall.omisdk.utils.CallUtils
import vn.velneno.omicall.omisdk.utils.OmiSDKUtils
import vn.velneno.omicall.omisdk.utils.PrefManager

/**
 * Instances hold no state; everything that must outlive one onReceive lives in the companion
 * object or in NotificationService.
 */
class FirebaseMessageReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Companion fields, so stopAffect can be called without an instance and still reach the
         * player and vibrator that runAffect started.
         */
        private var vibrator: Vibrator? = null
        private var ringtonePlayer: Ringtone? = null
        /**
         * Both fields are nulled after stopping, so a second call does nothing until runAffect
         * sets them again.
         */
        fun stopAffect() {
            vibrator?.cancel()
            vibrator = null
            ringtonePlayer?.stop()
            ringtonePlayer = null
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The message is rebuilt from the broadcast extras; with null extras the method returns
        // before anything is read.
        val remoteMessage = RemoteMessage(intent?.extras?: return)
        val data = remoteMessage.data
        Log.d("OMISDK", "FCM -> onReceive -> data=$data")
        // Any other message type is only logged.
        if (data["type"] == "voip") {
            // A missing key gives false; only the text "true", in any letter case, gives true.
            val isVideo = data["isVideo"].toBoolean()
            // The "remote" keys are preferred; the plain keys are the fallback, then an empty
            // string.
            var fromPhone = data["remotePhone"] ?: data["fromPhone"] ?: ""
            val fullName = data["remoteName"] ?: data["fullName"] ?: ""
            val avatar = data["remoteAvatar"] ?: data["avatar"] ?: ""
            val callId = data["callId"] ?: ""
            val uuid = data["uuid"] ?: ""
            val gender = data["remoteGender"] ?: ""

            // Made before PrefManager.getInstance() is read below, which is asserted non-null.
            OmiClient.getInstance(context!!.applicationContext)

            // Pick the display name from the configured user info key
            val pref = PrefManager.getInstance()!!.pref()
            // Names which entry of customerUser is shown as the caller name.
            val customerKey = pref.getString("omicall/user_name_key", "")
            fromPhone = CallUtils.getRemoteNumber(fromPhone, fromPhone)
            val customerUser: Map<String, String> = mapOf(
                "extension" to fromPhone,
                "full_name" to fullName,
                "avatar_url" to avatar,
                "uuid" to uuid,
                "gender" to gender,
            )
            // Set Data To Service
            NotificationService.isVideo = isVideo
            // Examples: key "extension" gives fullName; key "uuid" with uuid "abc" gives "abc"; an
            // empty uuid, or a key not in the map such as "", falls back to fullName.
            NotificationService.userName =  if (customerKey != "extension") {
                customerUser[customerKey] ?.takeIf { it.isNotEmpty() } ?:  fullName
            } else {
               fullName
            }
            NotificationService.transactionId = callId
            NotificationService.gender = gender
            NotificationService.uuid = uuid
            NotificationService.phoneNumber = fromPhone
            // showCallIncomingNotification draws a new id again right before notify, and the
            // notification is posted under that later value.
            NotificationService.NOTIFICATION_ID = AppUtils.getNotificationId()
            val serviceIntent = Intent(context, NotificationService::class.java)
            serviceIntent.action = "notification_checking"
            context.startService(serviceIntent)
            // Post Notification To System
            if (!AppUtils.isAppOnForeground(context)) {
                handlePostNotification(context, customerUser)
            } else {
                OmiClient.getInstance(context.applicationContext).correctIncomingReceived(fromPhone, NotificationService.isVideo)
            }
            // Mark Running
            OmiClient.isWaitingAcceptOrDeclineCall = true
            OmiClient.prePhoneNumber = fromPhone
            OmiClient.callDirection = "inbound"
        }
    }

    /**
     * This block of code handle with customer avatar object
     */
    private fun handlePostNotification(context: Context, user: Map<String, String>) {
        // The stored base URLs are handed to OmiSDKUtils.getAvatarUrl together with the pushed
        // avatar value.
        val pref = PrefManager.getInstance()!!.pref()
        val oldAvatarBaseUrl = pref.getString("omicall/old_avatar_base_url", "").orEmpty()
        val newAvatarBaseUrl = pref.getString("omicall/new_avatar_base_url", "").orEmpty()

        val remoteAvatarUrl = OmiSDKUtils.getAvatarUrl(user["avatar_url"], oldAvatarBaseUrl, newAvatarBaseUrl)

        // Load the avatar first when a valid URL is available
        if (remoteAvatarUrl.isNotEmpty() && URLUtil.isValidUrl(remoteAvatarUrl)) {
            val glide = Glide.with(context)
                .asBitmap()
                .load(remoteAvatarUrl)
                .circleCrop()
            // The notification is posted with the avatar once it is loaded, or without it when
            // the image load fails.
            glide.into(object : CustomTarget<Bitmap>() {
                // The bitmap is also kept on NotificationService, besides going into this
                // notification.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    NotificationService.avatarBitmap = resource
                    showCallIncomingNotification(
                        context, user["extension"] ?: "", resource, NotificationService.isVideo
                    )
                }
                override fun onLoadCleared(placeholder: Drawable?) { }
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    showCallIncomingNotification(
                        context, user["extension"] ?: "", null, NotificationService.isVideo
                    )
                }
            })
        } else  {
            showCallIncomingNotification(
                context, user["extension"] ?: "", null, NotificationService.isVideo
            )
        }
    }

    /**
     * This block of code handle with display notification
     */
    fun showCallIncomingNotification(
        context: Context,
        phone: String,
        image: Bitmap?,
        isVideo: Boolean,
    ) {
        // The activity opened by the full-screen intent gets the number and video flag; NEW_TASK
        // is needed because it is started from outside any activity.
        val receiverIntent = Intent(context, IncomingCallActivity::class.java)
        receiverIntent.putExtra("isVideo", isVideo)
        receiverIntent.putExtra("number", phone)
        receiverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // UPDATE_CURRENT puts this call's extras into the existing PendingIntent; FLAG_IMMUTABLE,
        // required on newer platform versions, is added from API 23, where it exists.
        val flagUpdateCurrent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code 0 is fixed, so every incoming call reuses this one PendingIntent slot.
        val receiverPendingIntent = PendingIntent.getActivity(context, 0, receiverIntent, flagUpdateCurrent)

        val pref = PrefManager.getInstance()!!.pref()
        val notificationIconDrawable = pref.getString("omicall/notification_icon", "")
        val channelId = pref.getString("omicall/inbound_channel_id", "").orEmpty()
        val channelName = pref.getString("omicall/inbound_channel_name", "").orEmpty()
        // getIdentifier returns 0 when the app has no drawable by that name. Example: a stored
        // "ic_call" resolves to the app's drawable/ic_call; an unknown name falls back to the
        // SDK's ic_notification.
        val resId = context.resources.getIdentifier(
            "${context.packageName}:drawable/${notificationIconDrawable}",
            null,
            null,
        )
        // The channel id comes from prefs; on API 26 and up the same id is created below before
        // notify is called.
        val notiBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(if (resId == 0) R.drawable.ic_notification else resId)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(receiverPendingIntent, true)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(this.getIncomingCallNotificationView(context, image, isVideo))
            .setOngoing(true)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setSound(null)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every notification; creating a channel whose id already exists is
            // allowed, and the system keeps the user's settings for it.
            val notificationChannel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH,
            )
            notificationManager!!.createNotificationChannel(notificationChannel)
        }
        // Ringtone and vibration start just before the notification is posted.
        this.runAffect(context)
        NotificationService.NOTIFICATION_ID = AppUtils.getNotificationId()
        notificationManager!!.notify(NotificationService.NOTIFICATION_ID, notiBuilder.build())
    }

    /**
     * This block of code handle design interface for notification custom
     */
    private fun getIncomingCallNotificationView(context: Context,
                                                image: Bitmap?,
                                                isVideo: Boolean): RemoteViews {

        // The answer and decline buttons use request codes 2 and 3, which keeps them apart from
        // the full-screen intent's code 0.
        val pendingIntentFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        val incomingView = RemoteViews(context.packageName, R.layout.notification_incoming_call)

        // Util Data
        val pref = PrefManager.getInstance()!!.pref()
        val resource = context.resources
        val notificationAvatarDrawable = pref.getString("omicall/notification_avatar", "")
        // This drawable is the avatar used only when no bitmap was loaded.
        val resId = resource.getIdentifier(
            "${context.packageName}:drawable/${notificationAvatarDrawable}",
            null,
            null
        )
        // Data Text String
        val videoCallText = pref.getString("omicall/video_call_text", "")
        val internalCallText = pref.getString("omicall/internal_call_text", "")
        val incomingCallText = pref.getString("omicall/inbound_call_text", "")

        // Data Image Drawable
        val acceptDrawable = pref.getString("omicall/incoming_accept_button_image", null)
        val declineDrawable = pref.getString("omicall/incoming_decline_button_image", null)

        // Set Text Value
        val remoteName = NotificationService.userName?.ifBlank { NotificationService.phoneNumber }
        incomingView.setTextViewText(R.id.txt_user_name, remoteName)

        // Check whether this is an internal incoming call
        val mPhoneNumber =  NotificationService.phoneNumber ?: ""
        val isThatInternal = AppUtils.isInternalPhoneNumber(mPhoneNumber)
        // Video outranks internal, which outranks a plain inbound call. Example: a video call from
        // an internal number shows videoCallText.
        incomingView.setTextViewText(
            R.id.txt_call_type, if (isVideo) videoCallText else if (isThatInternal) internalCallText else incomingCallText)
        // A null or blank pref uses the bundled button image; otherwise the app drawable of that
        // name is looked up.
        val acceptDrawableId = if (acceptDrawable.isNullOrBlank()) {
            R.drawable.ic_inbound_btn_accept
        } else {
            resource.getIdentifier("${context.packageName}:drawable/${acceptDrawable}", null, null)
        }

        val declineDrawableId = if (declineDrawable.isNullOrBlank()) {
            R.drawable.ic_inbound_btn_decline
        } else {
            resource.getIdentifier("${context.packageName}:drawable/${declineDrawable}", null, null)
        }
        // The Glide bitmap is used when it loaded; otherwise the configured drawable is set
        // through setImageResource.
        if (image != null) {
            incomingView.setImageViewBitmap(R.id.img_avatar, image)
        } else {
            incomingView.setInt(R.id.img_avatar, "setImageResource", resId)
        }
        incomingView.setImageViewResource(R.id.btn_decline, declineDrawableId)
        incomingView.setImageViewResource(R.id.btn_answer, acceptDrawableId)

        // Set Action When Click To Notification
        OmiClient.getInstance(context.applicationContext)
        // The answer button broadcasts to PickUpBroadcast and carries the video flag.
        val pickupIntent = Intent(context, PickUpBroadcast::class.java)
        pickupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        pickupIntent.putExtra("isVideo", isVideo)
        // Call Pickup Call Request Broadcast
         val pickupPendingIntent = PendingIntent.getBroadcast(context, 2, pickupIntent, pendingIntentFlags)
         // The decline button broadcasts to HangUpBroadcast with no extras.
         val hangupIntent = Intent(context, HangUpBroadcast::class.java)
         val hangupPendingIntent = PendingIntent.getBroadcast(context, 3, hangupIntent, pendingIntentFlags)
         incomingView.setOnClickPendingIntent(R.id.btn_answer, pickupPendingIntent)
         incomingView.setOnClickPendingIntent(R.id.btn_decline, hangupPendingIntent)
         return incomingView
    }

    private fun runAffect(context: Context) {
        val pref = PrefManager.getInstance()!!.pref()
        val defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        var ringtoneUri: Uri = defaultRingtoneUri
        val customRingtoneRawResName = pref.getString("omicall/ringtone", "")
        if (customRingtoneRawResName!!.isNotEmpty()) {
            ringtoneUri = Uri.parse("android.resource://${context.packageName}/raw/${customRingtoneRawResName}")
        }
        // A ringtone still playing from an earlier push is stopped before its player is replaced.
        ringtonePlayer?.stop()
        ringtonePlayer = RingtoneManager.getRingtone(context, ringtoneUri)
        // isLooping exists only from API 28; on older versions the ringtone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtonePlayer?.isLooping = true
        }
        ringtonePlayer?.play()
        // Define vibration pattern, repeated from the start until stopped
        val vibratePattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)
        val vibrateAmplitudes = intArrayOf(0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0)
        // Stored in the companion field, so stopAffect can cancel it.
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(vibratePattern, vibrateAmplitudes, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(vibratePattern, 0)
        }
    }
}
