/*
 * Exercises OmiClient's calling API against SipService: registration, start-call checks, incoming
 * and outgoing calls, in-call controls, audio routing, video and network health. SipFarEnd plays
 * the remote party, and each effect is read back from SipService.calls or accounts. The listener's
 * event strings from SdkTestBase record what the SDK reported and in what order. Commands reach
 * the stack as service intents, so almost every step is followed by deliver before anything is
 * checked.
 */
package vn.velneno.omicall.omisdk

import android.Manifest
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.Surface
import java.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import net.gotev.sipservice.SipFarEnd
import net.gotev.sipservice.SipService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import vn.velneno.omicall.omisdk.utils.OmiStartCallStatus

class SipCallsTest : SdkTestBase() {

    /**
     * Asserts the start succeeded and returns the id SipFarEnd gave the new call.
     */
    private fun outgoingCall(client: OmiClient, number: String = "200"): Int {
        assertEquals(OmiStartCallStatus.OMIStartCallSuccess, client.startCall(number))
        deliver()
        return SipFarEnd.lastCall().id
    }

    /**
     * deliver after ringing and after answer keeps the listener's events in the order the remote
     * side produced them.
     */
    private fun answeredCall(client: OmiClient): Int {
        val id = outgoingCall(client)
        SipFarEnd.ringing(id)
        deliver()
        SipFarEnd.answer(id)
        deliver()
        return id
    }

    /**
     * Builds an audio device of the given type for the AudioManager shadow's output list.
     */
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Test
    fun registerReportsStatusAndSavesCredentialsThatANewClientReplays() {
        val statuses = mutableListOf<Boolean>()
        client().addAccountListener(object : OmiAccountListener {
            override fun onAccountStatus(online: Boolean) { statuses += online }
        })
        OmiClient.register("100", "secret", "pbx.test", false, "127.0.0.1")
        deliver()
        assertEquals(true, statuses.last())
        assertTrue(OmiClient.getInstance(app).getIsRegister())
        assertEquals("100", OmiClient.getInstance(app).getSipUser())
        assertEquals("pbx.test", OmiClient.getInstance(app).getSipRealm())

        // With accounts cleared, only the credentials saved by the first register can bring the
        // account back when a new OmiClient is constructed.
        SipService.accounts.clear()
        OmiClient(app)
        deliver()
        assertTrue(SipService.accounts.containsKey("sip:100@pbx.test"))
    }

    @Test
    fun anIncompleteAccountIsRefusedAndDisconnectGoesOffline() {
        val statuses = mutableListOf<Boolean>()
        val client = client()
        client.addAccountListener(object : OmiAccountListener {
            override fun onAccountStatus(online: Boolean) { statuses += online }
        })
        // An empty password is refused with a single offline status and no account.
        OmiClient.register("100", "", "pbx.test", false, "127.0.0.1")
        deliver()
        assertEquals(listOf(false), statuses)
        OmiClient.register("100", "secret", "pbx.test", false, "127.0.0.1")
        deliver()
        client.disconnect()
        deliver()
        // The sequence is the refusal, two online reports for the successful register, then
        // offline after disconnect.
        assertEquals(listOf(false, true, true, false), statuses)
        assertFalse(SipService.accounts.containsKey("sip:100@pbx.test"))
    }

    @Test
    fun outgoingCallRingsIsAnsweredAndHungUp() {
        val client = registered()
        answeredCall(client)
        client.hangUp()
        deliver()
        // Audio route events are filtered out so only call-flow events are compared. "muted false"
        // is reported once the call is established.
        assertEquals(
            listOf("outgoing 200", "ringing", "connecting", "established 200", "muted false", "end 200"),
            events.filter { !it.startsWith("audio") })
        assertEquals("answered", callEnds.last().first["disposition"])
        assertEquals("200", callEnds.last().first["destination_number"])
    }

    @Test
    fun outgoingCallRefusedBeforeRingingEndsTheCall() {
        val client = registered()
        // A 486 before any ringing ends the call as no_answered, and the freed line lets the next
        // startCall succeed.
        SipFarEnd.end(outgoingCall(client), 486)
        deliver()
        assertEquals(listOf("outgoing 200", "end 486"), events)
        assertEquals("no_answered", callEnds.last().first["disposition"])
        assertEquals(OmiStartCallStatus.OMIStartCallSuccess, client.startCall("201"))
    }

    @Test
    fun startCallChecksItsPreconditionsInOrder() {
        val client = client()
        assertEquals(OmiStartCallStatus.OMIInvalidPhoneNumber, client.startCall(""))
        // Before any register there is no endpoint, so a valid-looking number is still refused.
        assertEquals(OmiStartCallStatus.OMICouldNotFindEndpoint, client.startCall("200"))
        OmiClient.register("100", "secret", "pbx.test", false, "127.0.0.1")
        deliver()
        // Calling the registered user's own number, 100, is refused.
        assertEquals(OmiStartCallStatus.OMISamePhoneNumber, client.startCall("100"))
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // With the microphone permission denied the start is refused. It is granted again so the
        // next call can go out.
        assertEquals(OmiStartCallStatus.OMIPermissionDenied, client.startCall("200"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SipFarEnd.ringing(outgoingCall(client))
        deliver()
        // With a call ringing even an empty number gives OMIHaveAnotherCall, so the busy check
        // comes before the number check.
        assertEquals(OmiStartCallStatus.OMIHaveAnotherCall, client.startCall(""))
    }

    @Test
    fun incomingCallIsPickedUpASecondOneDeclinedAndALaterOneDeclinedByTheUser() {
        val client = registered()
        val first = SipFarEnd.incomingCall("0901234567", "Alice", "100", "uuid-1", false)
        deliver()
        client.pickUp()
        deliver()
        assertEquals(5, client.getCurrentCallInfo()!!["status"])
        assertEquals("100", client.getCurrentCallInfo()!!["sipNumber"])

        // A second incoming call while the first is up is declined on its own, leaving no entry in
        // calls, and the first keeps its state.
        val second = SipFarEnd.incomingCall("0907654321", "Bob", "100", "uuid-2", false)
        deliver()
        assertNull(SipService.calls[second])
        assertSame(5, SipService.calls[first]!!.currentState)

        SipFarEnd.end(first, 200)
        deliver()
        SipFarEnd.incomingCall("0907654321", "Bob", "100", "uuid-3", false)
        deliver()
        // After the first call ends, a new incoming call is declined by the user, reported as end
        // 603.
        client.decline()
        deliver()
        assertEquals(listOf("end 200", "end 603"), events.filter { it.startsWith("end") })
        assertTrue(SipService.calls.isEmpty())
    }

    @Test
    fun inCallControlsReachTheStackAndReportBack() = runBlocking {
        val client = registered()
        val id = answeredCall(client)
        // toggleMute suspends until the stack answers. It runs in async, yield lets it send its
        // command, deliver processes it, and await then gives the new mute state.
        val muted = async { client.toggleMute() }
        yield()
        deliver()
        assertTrue(muted.await())
        client.toggleHold()
        client.sendDtmf(5)
        client.forwardCallTo("300")
        deliver()
        // A switchboard answer from 105 is reported to the listener and also stored as
        // prePhoneNumber.
        SipFarEnd.switchboardAnswer("105")
        deliver()
        assertEquals(listOf("muted true", "hold true", "switchboard 105"), events.takeLast(3))
        assertEquals("5", SipService.calls[id]!!.dtmf.toString())
        assertEquals("300", SipService.calls[id]!!.transferredTo)
        assertEquals("105", OmiClient.prePhoneNumber)
        // toggleSpeaker returns the new speaker state, the opposite of what getSpeakerStatus gave
        // before.
        assertEquals(!client.getSpeakerStatus(), client.toggleSpeaker())
    }

    @Test
    fun audioOutputsReplaceTheEarpieceWithAHeadsetAndRoutesFollowDevices() {
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // With speaker, earpiece and wired headset present, the headset takes the earpiece's
        // place, giving "Wired Headset" then "Speaker".
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
            device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)))
        val client = registered()
        assertEquals(listOf("Wired Headset", "Speaker"), client.getAudioOutputs().map { it["name"] })
        // Headphones alone are also listed as "Wired Headset".
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)))
        assertEquals(listOf("Wired Headset"), client.getAudioOutputs().map { it["name"] })
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))

        // Choosing the speaker before the call gives the first audio event; answering, plugging
        // and unplugging the headset give the rest.
        client.setAudio(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        assertEquals("Speaker", client.getCurrentAudio()["name"])
        answeredCall(client)
        val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        // Adding or removing a device notifies its callbacks on the main looper, which must be
        // idled for the route change to be reported.
        audio.addOutputDevice(headset, true)
        shadowOf(Looper.getMainLooper()).idle()
        audio.removeOutputDevice(headset, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Traced, the route goes Speaker, Receiver once the call is up, Wired Headset while
        // plugged, and Receiver when it is removed.
        assertEquals(listOf("audio Speaker", "audio Receiver", "audio Wired Headset", "audio Receiver"),
            events.filter { it.startsWith("audio") })
    }

    @Test
    fun videoCommandsReachTheCallAndVideoSizeIsReported() {
        val client = registered()
        val id = answeredCall(client)
        // Two SurfaceTextures give two distinct Surfaces, so assertSame can tell the remote feed
        // from the local one.
        val remote = Surface(SurfaceTexture(1))
        val local = Surface(SurfaceTexture(2))
        client.setupIncomingVideoFeed(remote)
        client.setupLocalVideoFeed(local)
        client.toggleCamera()
        client.switchCamera()
        client.audioDevices()
        deliver()
        val call = SipService.calls[id]!!
        assertSame(remote, call.incomingVideoFeed)
        assertSame(local, call.previewFeed)
        assertTrue(call.videoMute)
        assertFalse(call.frontCamera)
        // toggleCamera sets videoMute, switchCamera leaves the front camera off, and audioDevices
        // makes exactly one request.
        assertEquals(1, SipService.audioDeviceRequests)
        // Stopping the preview clears previewFeed, and a remote 640x480 size change reaches the
        // listener as "video 640x480".
        client.stopVideoPreview()
        SipFarEnd.videoSize(640, 480)
        deliver()
        assertNull(call.previewFeed)
        assertEquals("video 640x480", events.last())
        assertEquals(false, client.getCurrentCallInfo()!!["cameraStatus"])
    }

    @Test
    fun streamStatsBecomeNetworkHealthByMos() {
        appInFront(true)
        val client = registered()
        val id = answeredCall(client)
        // The first stats reading arms the stats timer. Two seconds of main-looper time let it
        // fire and start a service request.
        SipFarEnd.networkStats(id, 4.6f, 1f, 20f, 0f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        var request = shadowOf(app).nextStartedService
        val deadline = System.nanoTime() + 5_000_000_000
        // The request can appear after the looper is idle, so the test polls for up to five
        // seconds before going on.
        while (request == null && System.nanoTime() < deadline) {
            Thread.sleep(50)
            request = shadowOf(app).nextStartedService
        }
        // The captured request is replayed into a SipService controller once per MOS value, so
        // each reading turns into one health report.
        val sip = org.robolectric.Robolectric.buildService(SipService::class.java)
        // Traced: MOS 4.6 gives health 0, 3.2 gives 1 and 1.9 gives 2, so a lower MOS yields a
        // higher quality number.
        for (mos in listOf(4.6f, 3.2f, 1.9f)) {
            SipFarEnd.networkStats(id, mos, 1f, 20f, 0f)
            sip.withIntent(request).startCommand(0, 0)
            deliver()
        }
        assertEquals(listOf("health 0", "health 1", "health 2"), events.filter { it.startsWith("health") })
        // Hanging up ends the call so its stats timer does not keep running.
        client.hangUp()
        deliver()
    }
}
