/*
 * Runs the incoming-call notification work as a started service. Its companion object holds the
 * process-wide state for that notification: caller details, the transaction id that the call
 * receiver sets, and a watchdog timer. onStartCommand queues each intent through enqueueJob and
 * handles two actions. One shows a replacement notification built from the intent's extras, and
 * the other starts an 8-second check for a call. stop tears everything down: it stops the service,
 * cancels the notification and closes the incoming-call screen.
 */
package vn.velneno.omicall.omisdk.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.CountDownTimer

import vn.velneno.omicall.omisdk.IncomingCallActivity
import vn.velneno.omicall.omisdk.OmiClient
import vn.velneno.omicall.omisdk.receiver.FirebaseMessageReceiver

class NotificationService : NotificationBackgroundService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        enqueueJob {
            // With START_STICKY the system may restart the service with a null intent, and this
            // check turns that into a no-op. An intent without an action also does nothing.
            if (intent != null) {
                val action = intent.action
                if (action != null) {
                    if (action == "notification_cancelled") {
                        val number = intent.getStringExtra("number")
                        val calleeName = intent.getStringExtra("userName")
                        val accountName = intent.getStringExtra("password")
                        val uuid = intent.getStringExtra("user_uuid")
                        val isVideo = intent.getBooleanExtra("isVideo", false)
                        val isDeniedCall = intent.getBooleanExtra("callDenied", false)
                        // Missing string extras become empty strings and the two booleans default
                        // to false, so the notification never gets null text.
                        showAnotherCallTypeNotification(
                            applicationContext,
                            number ?: "",
                            calleeName ?: "",
                            accountName ?: "",
                            uuid ?: "",
                            isVideo,
                            isDeniedCall
                        )
                    }

                    if (action == "notification_checking") {
                        // Any running timer is cancelled first, so a repeated checking intent
                        // restarts the 8-second window rather than leaving two timers running side
                        // by side.
                        if (timer != null) {
                            timer!!.cancel()
                            timer = null
                        }
                        // Stop the notification if no call has been set up within 8 seconds
                        timer = object : CountDownTimer(8000L, 8000L) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                // If a call exists by then, the timer is simply dropped and the
                                // notification stays. If not, stop tears everything down before
                                // OmiClient is told of the timeout.
                                if (OmiClient.getInstance(applicationContext).getCurrentCallInfo() == null) {
                                    stop(applicationContext)
                                    OmiClient.getInstance(applicationContext).timeOut()
                                } else {
                                    timer?.cancel()
                                    timer = null
                                }
                            }
                        }
                        timer?.start()
                    }
                }
            }
        }
        return START_STICKY
    }

    companion object {
        /**
         * stop cancels the notification posted under this id.
         */
        var NOTIFICATION_ID = 100
        var isVideo = false
        var avatarBitmap: Bitmap? = null
        var userName: String? = null
        var gender: String? = null
        var uuid: String? = null
        var transactionId: String? = null
        var timer: CountDownTimer? = null
        var phoneNumber: String? = null
        fun stop(context: Context) {
            if (serviceRunning(
                    context,
                    NotificationService::class.java
                )
            ) context.stopService(
                Intent(
                    context,
                    NotificationService::class.java
                )
            )
            FirebaseMessageReceiver.stopAffect()
            transactionId = null
            val nm =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIFICATION_ID)
            // The timer is cancelled in every case but set to null only inside the branch below.
            // transactionId is cleared above regardless.
            if (timer != null) timer!!.cancel()

            //Hủy luôn giao diện incoming call
            if (IncomingCallActivity.fa != null) {
                // The caller fields are reset only in this branch. When no incoming-call screen is
                // open, they keep their values for the next notification.
                IncomingCallActivity.fa!!.finish()
                isVideo = false
                avatarBitmap = null
                userName = null
                gender = null
                uuid = null
                phoneNumber = null
                transactionId = null
                timer = null
            }
        }

    }
}
