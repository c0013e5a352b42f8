package vn.velneno.omicall.omisdk

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.HandlerThread
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import net.gotev.sipservice.SipFarEnd
import net.gotev.sipservice.SipService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import vn.velneno.omicall.omisdk.receiver.FirebaseMessageReceiver
import vn.velneno.omicall.omisdk.service.NotificationService
import vn.velneno.omicall.omisdk.utils.PrefManager

/**
 * Plays Android's part for the SDK: hands the recorded service intents to their services, runs
 * the main looper, and moves the app to the front or back. Resets the SDK's static state, which
 * Robolectric keeps from one test to the next.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var app: Application
    val events = mutableListOf<String>()
    val callEnds = mutableListOf<Pair<Map<String, Any?>, Int>>()
    /**
     * One controller per service class name; it is made on the first intent and destroyed after
     * each test.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    val listener = object : OmiListener {
        override fun incomingReceived(callerId: Int?, phoneNumber: String?, isVideo: Boolean) { events += "incoming $phoneNumber $isVideo" }
        override fun onOutgoingStarted(callerId: Int, phoneNumber: String?, isVideo: Boolean) { events += "outgoing $phoneNumber" }
        override fun onRinging(callerId: Int, transactionId: String?) { events += "ringing" }
        override fun onConnecting() { events += "connecting" }
        override fun onCallEstablished(callerId: Int, phoneNumber: String?, isVideo: Boolean, startTime: Long, transactionId: String?) { events += "established $phoneNumber" }
        override fun onCallEnd(callInfo: Map<String, Any?>, statusCode: Int) { events += "end $statusCode"; callEnds += callInfo to statusCode }
        override fun onHold(isOnHold: Boolean) { events += "hold $isOnHold" }
        override fun onMuted(isMuted: Boolean) { events += "muted $isMuted" }
        override fun onSwitchBoardAnswer(sip: String) { events += "switchboard $sip" }
        override fun onVideoSize(width: Int, height: Int) { events += "video ${width}x$height" }
        override fun networkHealth(stat: Map<String, Any>, quality: Int) { events += "health $quality" }
        override fun onAudioChanged(audioInfo: Map<String, Any>) { events += "audio ${audioInfo["name"]}" }
    }

    @Before
    fun resetSdk() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        OmiClient.isInitial = false
        OmiClient.instance = null
        OmiClient.prePhoneNumber = ""
        OmiClient.callDirection = ""
        OmiClient.isWaitingAcceptOrDeclineCall = false
        OmiClient.isAppReady = true
        PrefManager.instance = null
        NotificationService.isVideo = false
        NotificationService.userName = null
        NotificationService.transactionId = null
        NotificationService.uuid = null
        NotificationService.timer = null
        NotificationService.avatarBitmap = null
        IncomingCallActivity.fa = null
        FirebaseMessageReceiver.stopAffect()
        // Each test starts in the back; tests that need the front set it themselves.
        appInFront(false)
        // Android starts the SIP service with its first command; here it runs from the start.
        services[SipService::class.java.name] = Robolectric.buildService(SipService::class.java).create()
    }

    @After
    fun dropClient() {
        // A call left up keeps its stats timer running into the next test.
        SipService.calls.keys.toList().forEach { SipFarEnd.end(it, 200) }
        deliver()
        // Removes the old client's observer so it does not react to the next test's moves between
        // front and back.
        OmiClient.instance?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        services.values.forEach { it.destroy() }
    }

    fun client(): OmiClient = OmiClient.getInstance(app).also { it.addCallStateListener(listener) }

    /**
     * Setting the registry moves the process lifecycle that isAppOnForeground reads. RESUMED
     * counts as started; CREATED does not.
     */
    fun appInFront(front: Boolean) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState =
            if (front) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
    }

    /**
     * Hands every recorded service intent to its service and runs the main looper, until none is
     * left; returns the intents handed on.
     */
    fun deliver(): List<Intent> {
        val handed = mutableListOf<Intent>()
        while (true) {
            // Idling first records the intents that main-looper work starts before the queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            val intent: Intent = shadowOf(app).nextStartedService ?: return handed
            handed += intent
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<out Service>).create()
            }
            service.withIntent(intent).startCommand(0, 0)
        }
    }

    /** Runs the jobs of NotificationService's own thread. */
    fun idleNotificationJobs() {
        // Finds the thread by name, which NotificationBackgroundService sets to the simple class
        // name.
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
            .filter { it.name == "NotificationService" }.forEach { shadowOf(it.looper).idle() }
    }

    /** A client registered with the SIP stand-in as 100@pbx.test. */
    fun registered(): OmiClient {
        val client = client()
        // deliver lets SipService handle the registration before the client is used.
        OmiClient.register("100", "secret", "pbx.test", false, "127.0.0.1")
        deliver()
        return client
    }
}
