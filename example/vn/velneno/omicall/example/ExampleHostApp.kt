/*
 * Runs a scripted host-app session against the SDK inside Robolectric and exits with 0 only if
 * that session threw nothing. main hides Robolectric's intent printouts and OkHttp's request logs,
 * then runs ExampleHostApp through JUnitCore. run() starts an SdkApiServer with one API key and
 * one user and configures OmiClient. It then registers, places an outgoing call through ringing,
 * answer and end, and finally takes an incoming call from a push broadcast to the Answer button of
 * its notification. After each step run() calls android(), which drains the main looper and hands
 * every started-service intent to its service, so commands and their broadcasts settle before the
 * next step.
 */
package vn.velneno.omicall.example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.belnotix.omisdk.R
import java.io.PrintStream
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import net.gotev.sipservice.SipFarEnd
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import sdkapi.SdkApiServer
import vn.velneno.omicall.omisdk.OmiAccountListener
import vn.velneno.omicall.omisdk.OmiClient
import vn.velneno.omicall.omisdk.OmiListener
import vn.velneno.omicall.omisdk.receiver.FirebaseMessageReceiver

/**
 * Example host app: what an Android app does with the SDK, with Robolectric as Android and the
 * stand-ins of stubs/ as the SIP stack, the PBX and the SDK API server. Not a test: JUnit is only
 * how Robolectric starts an app. Run it with: mvn -q test-compile exec:exec@example
 */
fun main() {
    // Robolectric prints every broadcast it delivers; the example prints what the SDK reports.
    val err = System.err
    // Only format calls whose pattern begins with "Intent = " are swallowed. The stream is wrapped
    // with autoflush on, and print and println pass through unchanged.
    System.setErr(object : PrintStream(err, true) {
        override fun format(format: String, vararg args: Any?): PrintStream =
            if (format.startsWith("Intent = ")) this else super.format(format, *args)
    })
    // The SDK logs each API call through OkHttp; the example leaves that out too.
    val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient").apply { level = Level.WARNING }
    // runClasses catches what run() throws and reports it in the Result instead of propagating, so
    // the lines below always run.
    val result = JUnitCore.runClasses(ExampleHostApp::class.java)
    // Using the logger after the run keeps it reachable until then. java.util.logging holds
    // loggers weakly, and a collected logger would lose the WARNING level. At WARNING this info
    // message itself is not printed.
    okHttpLog.info("done")
    result.failures.forEach { println(it.trace) }
    // exitProcess stops the JVM even if threads started during the run are still alive.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {
    /**
     * Set at the start of run(); android() reads it, so android() must not be called before that.
     */
    private lateinit var app: Application
    /**
     * One controller per service class name. The first intent creates the service, and later
     * intents go to startCommand of that same instance, so the service keeps its state between
     * steps.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Android's part that Robolectric leaves out: recorded service intents go to their services. */
    private fun android() {
        // Idling the looper runs posted work, which may start more services. Each delivered intent
        // may in turn post more work, so the loop repeats until no started-service intent is left.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService ?: return
            // The intent must name an explicit component; an implicit one would throw here.
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>).create() }
                .withIntent(intent).startCommand(0, 0)
        }
    }

    @Test
    fun run() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val server = SdkApiServer("pbx.example").start()
        server.addApiKey("example-key")
        server.addUser("200", "uuid-bob", "Bob")
        // The property carries the server's base URL and is set before OmiClient is first created.
        System.setProperty("omisdk.baseUrl", server.baseUrl)
        android()

        val client = OmiClient.getInstance(app)
        OmiClient.isAppReady = true
        // The channel ids given here are the ones the notification printed later reports.
        client.configPushNotification(
            notificationIcon = "", notificationAvatar = "", fullScreenAvatar = "",
            inboundChannelId = "inbound", inboundChannelName = "Incoming calls",
            missedChannelId = "missed", missedChannelName = "Missed calls",
            videoCallText = "Video call", internalCallText = "Internal call", inboundCallText = "Incoming call"
        )
        client.addAccountListener(object : OmiAccountListener {
            override fun onAccountStatus(online: Boolean) = println("onAccountStatus online=$online")
        })
        client.addCallStateListener(object : OmiListener {
            override fun incomingReceived(callerId: Int?, phoneNumber: String?, isVideo: Boolean) = println("incomingReceived $phoneNumber video=$isVideo")
            override fun onOutgoingStarted(callerId: Int, phoneNumber: String?, isVideo: Boolean) = println("onOutgoingStarted call=$callerId to $phoneNumber")
            override fun onRinging(callerId: Int, transactionId: String?) = println("onRinging call=$callerId")
            override fun onConnecting() = println("onConnecting")
            override fun onCallEstablished(callerId: Int, phoneNumber: String?, isVideo: Boolean, startTime: Long, transactionId: String?) = println("onCallEstablished call=$callerId with $phoneNumber")
            override fun onCallEnd(callInfo: Map<String, Any?>, statusCode: Int) = println("onCallEnd status=$statusCode $callInfo")
            override fun onHold(isOnHold: Boolean) = println("onHold $isOnHold")
            override fun onMuted(isMuted: Boolean) = println("onMuted $isMuted")
            override fun onSwitchBoardAnswer(sip: String) = println("onSwitchBoardAnswer $sip")
            override fun onVideoSize(width: Int, height: Int) = println("onVideoSize ${width}x$height")
            override fun networkHealth(stat: Map<String, Any>, quality: Int) = println("networkHealth $quality $stat")
            override fun onAudioChanged(audioInfo: Map<String, Any>) = println("onAudioChanged $audioInfo")
        })

        // registerWithApiKey is a suspend function; runBlocking waits for its result before the
        // SIP user and realm are read.
        val registered = runBlocking { OmiClient.registerWithApiKey("example-key", "Alice", "usr-alice", "0901000001", false) }
        println("registerWithApiKey -> $registered, SIP user ${client.getSipUser()}@${client.getSipRealm()}")
        android()

        println("startCall(200) -> ${client.startCall("200")}")
        android()
        // lastCall() is read right after startCall, so its id names the call that the ringing,
        // answer and end steps below act on.
        val outgoing = SipFarEnd.lastCall().id
        SipFarEnd.ringing(outgoing)
        android()
        SipFarEnd.answer(outgoing)
        android()
        SipFarEnd.end(outgoing, 200)
        android()

        println("FCM push: voip call from 0907654321")
        // An explicit intent goes straight to FirebaseMessageReceiver without needing a filter.
        // Its callId "tx-1" is the same transaction id passed to incomingCall below.
        app.sendBroadcast(Intent(app, FirebaseMessageReceiver::class.java).putExtra("type", "voip")
            .putExtra("remotePhone", "0907654321").putExtra("remoteName", "Carol").putExtra("callId", "tx-1"))
        android()
        val incoming = SipFarEnd.incomingCall("0907654321", "Carol", client.getSipUser(), "tx-1", false)
        android()
        // last() takes the newest notification and throws if none was posted.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        println("notification shown on channel ${notification.channelId}; tapping Answer")
        // apply inflates the RemoteViews into a FrameLayout so the Answer button exists as a real
        // view that can be clicked.
        notification.contentView.apply(app, FrameLayout(app)).findViewById<View>(R.id.btn_answer).performClick()
        android()
        // Prints null if no activity was started.
        println("activity started: ${shadowOf(app).nextStartedActivity?.component?.shortClassName}")
        SipFarEnd.end(incoming, 200)
        android()
        // Reached only if every step above completed without throwing.
        server.stop()
    }
}
