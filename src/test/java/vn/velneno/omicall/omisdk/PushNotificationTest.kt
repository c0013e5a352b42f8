/*
 * Drives the SDK's push path as FCM and the user would. Each test starts from a registered client
 * whose push config names an "inbound" and a "missed" channel, sends voip broadcasts to
 * FirebaseMessageReceiver, and reads the posted notifications back from Robolectric's
 * NotificationManager shadow. Notification layouts are RemoteViews, so the helpers inflate them to
 * read text and click buttons. Every push or click is followed by deliver so the resulting service
 * intents reach their services. Timers and image loading run off the main thread, which is why
 * some tests idle the notification thread or poll against a deadline.
 */
package vn.velneno.omicall.omisdk

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.Ringtone
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.belnotix.omisdk.R
import java.net.ServerSocket
import java.time.Duration
import net.gotev.sipservice.SipFarEnd
import net.gotev.sipservice.SipService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import vn.velneno.omicall.omisdk.receiver.FirebaseMessageReceiver
import vn.velneno.omicall.omisdk.service.NotificationService

class PushNotificationTest : SdkTestBase() {
    private lateinit var client: OmiClient
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun configure() {
        client = registered()
        client.configPushNotification(
            notificationIcon = "", notificationAvatar = "", notificationMissedCallPrefix = "Missed call from",
            fullScreenAvatar = "", inboundChannelId = "inbound", inboundChannelName = "Incoming calls",
            missedChannelId = "missed", missedChannelName = "Missed calls", videoCallText = "Video call",
            internalCallText = "Internal call", inboundCallText = "Incoming call", unknownContactText = "Unknown"
        )
    }

    /** What FCM broadcasts for a voip push. */
    private fun push(phone: String, name: String, isVideo: Boolean = false, avatar: String = "") {
        // The explicit component makes Robolectric deliver the broadcast to the receiver. isVideo
        // travels as the string "true" or "false", as FCM data values are strings.
        app.sendBroadcast(Intent(app, FirebaseMessageReceiver::class.java).putExtra("type", "voip")
            .putExtra("remotePhone", phone).putExtra("remoteName", name).putExtra("isVideo", isVideo.toString())
            .putExtra("remoteAvatar", avatar).putExtra("callId", "tx-1").putExtra("uuid", "uuid-$phone"))
        deliver()
    }

    private fun notificationText(notification: Notification, id: Int): String {
        // RemoteViews.apply inflates the layout into real views, so the TextView with the given id
        // can be read.
        val view = notification.contentView.apply(app, FrameLayout(app))
        return view.findViewById<TextView>(id).text.toString()
    }

    private fun click(notification: Notification, id: Int) {
        // Clicking the inflated view fires the PendingIntent bound to it, and deliver then passes
        // on any service it started.
        notification.contentView.apply(app, FrameLayout(app)).findViewById<View>(id).performClick()
        deliver()
    }

    @Test
    fun voipPushInBackgroundShowsTheIncomingCallNotification() {
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // Robolectric's media player needs media info registered for a data source before it can
        // play it, here the default ringtone URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo())
        // ringtonePlayer is static, so it is read with get(null) after each push to see which
        // Ringtone is current.
        val ringtone = FirebaseMessageReceiver::class.java.getDeclaredField("ringtonePlayer").apply { isAccessible = true }
        push("0901234567", "Bob")
        val firstRingtone = ringtone.get(null) as Ringtone
        // "105" has three digits, under seven, so it is labeled with the internal-call text
        // instead of the incoming one.
        push("105", "Front desk")
        push("0901234567", "Bob", isVideo = true)
        val shown = notifications.filter { it.channelId == "inbound" }
        assertEquals(setOf("Bob Incoming call", "Front desk Internal call", "Bob Video call"),
            shown.map { notificationText(it, R.id.txt_user_name) + " " + notificationText(it, R.id.txt_call_type) }.toSet())
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        // The ringtone from the first push must have stopped once later pushes started their own.
        assertFalse(firstRingtone.isPlaying)
        assertTrue((ringtone.get(null) as Ringtone).isPlaying)
        // Every incoming notification's full-screen intent opens IncomingCallActivity.
        assertTrue(shown.all { shadowOf(it.fullScreenIntent).savedIntent.component!!.className == IncomingCallActivity::class.java.name })
    }

    @Test
    fun voipPushInFrontTellsTheListenerAndTimesOutWithoutACall() {
        // With the app in front, the push goes to the listener instead of becoming a notification.
        appInFront(true)
        push("0901234567", "Bob")
        assertEquals(listOf("incoming 0901234567 false"), events)
        assertTrue(notifications.isEmpty())
        idleNotificationJobs()
        // The notification thread's jobs run before and after eight seconds of main-looper time
        // pass. With no SIP call arriving, the wait ends in a call end with status 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        idleNotificationJobs()
        assertEquals("end 500", events.last())
    }

    @Test
    fun answerFromTheNotificationPicksUpAndBringsTheAppUp() {
        push("0901234567", "Bob")
        // The SIP call arrives after the push with the same transaction id "tx-1", so the two can
        // be matched.
        val callId = SipFarEnd.incomingCall("0901234567", "Bob", "100", "tx-1", false)
        deliver()
        click(notifications.last(), R.id.btn_answer)
        assertEquals(5, SipService.calls[callId]!!.currentState)
        // Answering from the notification starts TransparentActivity and removes the incoming
        // notification.
        assertEquals(TransparentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(notifications.none { it.channelId == "inbound" })
    }

    @Test
    fun declineFromTheNotificationDeclinesTheCall() {
        push("0901234567", "Bob")
        val callId = SipFarEnd.incomingCall("0901234567", "Bob", "100", "tx-1", false)
        deliver()
        click(notifications.last(), R.id.btn_decline)
        assertNull(SipService.calls[callId])
        assertEquals("end 603", events.last())
    }

    @Test
    fun fullScreenCallScreenShowsTheCallerAndItsButtonsAct() {
        push("0901234567", "Bob")
        SipFarEnd.incomingCall("0901234567", "Bob", "100", "tx-1", false)
        deliver()
        val intent = shadowOf(notifications.last().fullScreenIntent).savedIntent
        // The activity is built from the notification's own full-screen intent, so it shows what
        // that push carried.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
        assertEquals("Bob", screen.findViewById<TextView>(R.id.remoteDisplayName).text.toString())
        assertEquals("0901234567", screen.findViewById<TextView>(R.id.remoteNumber).text.toString())
        // The end button declines the call, giving status 603, and finishes the screen.
        screen.findViewById<View>(R.id.btnEndCall).performClick()
        deliver()
        assertEquals("end 603", events.last())
        assertTrue(screen.isFinishing)

        push("0907654321", "Carol")
        val callId = SipFarEnd.incomingCall("0907654321", "Carol", "100", "tx-2", false)
        deliver()
        val secondIntent = shadowOf(notifications.last().fullScreenIntent).savedIntent
        val second = Robolectric.buildActivity(IncomingCallActivity::class.java, secondIntent).setup().get()
        assertEquals("Carol", second.findViewById<TextView>(R.id.remoteDisplayName).text.toString())
        assertEquals("0907654321", second.findViewById<TextView>(R.id.remoteNumber).text.toString())
        second.findViewById<View>(R.id.btnAcceptCall).performClick()
        deliver()
        assertEquals(5, SipService.calls[callId]!!.currentState)
        assertTrue(second.isFinishing)
    }

    @Test
    fun callerCancellingWhileTheUserDecidesLeavesAMissedCallNotification() {
        // Under Robolectric, WorkManager is initialized by hand here so it has an instance during
        // this test.
        WorkManager.initialize(app, Configuration.Builder().build())
        appInFront(true)
        push("0901234567", "Bob")
        // 487 ends the call from the caller's side while it is still unanswered, first with the
        // app in front, then with it in the back.
        SipFarEnd.end(SipFarEnd.incomingCall("0901234567", "Bob", "100", "tx-1", false), 487)
        deliver()
        appInFront(false)
        push("0907654321", "Carol")
        SipFarEnd.end(SipFarEnd.incomingCall("0907654321", "Carol", "100", "tx-2", false), 487)
        deliver()
        // Missed-call notifications appear asynchronously, so the loop waits up to ten seconds,
        // delivering intents and running notification jobs each round until both are there.
        val deadline = System.nanoTime() + 10_000_000_000
        while (notifications.count { it.channelId == "missed" } < 2 && System.nanoTime() < deadline) {
            Thread.sleep(50)
            deliver()
            idleNotificationJobs()
        }
        val missed = notifications.filter { it.channelId == "missed" }
        // Titles are the configured prefix followed by the caller's name, in the order the calls
        // were missed.
        assertEquals(listOf("Missed call from Bob", "Missed call from Carol"),
            missed.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun anAvatarThatFailsToLoadStillShowsTheNotification() {
        // Binding port 0 picks a free port and closing the socket frees it again, so the avatar
        // fetch gets a refused connection.
        val closedPort = ServerSocket(0).use { it.localPort }
        push("0901234567", "Bob", avatar = "http://127.0.0.1:$closedPort/bob.png")
        val deadline = System.nanoTime() + 10_000_000_000
        // The failed load happens off the main thread, so the test polls until the notification
        // shows, still with the caller's name.
        while (notifications.isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Bob", notificationText(notifications.single(), R.id.txt_user_name))
    }
}
