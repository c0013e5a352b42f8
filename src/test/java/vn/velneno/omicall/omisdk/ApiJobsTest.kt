/*
 * Tests the SDK's server-backed jobs against an SdkApiServer: registering with an API key, storing
 * and dropping the push token, looking users up, and starting calls by UUID. Before every test the
 * same API key, two users and a device id are seeded. The server's recorded requests and devices
 * are then read back to see what the SDK sent. Effects that travel through service intents are
 * only checked after deliver has handed those intents to their services.
 */
package vn.velneno.omicall.omisdk

import android.content.Intent
import android.provider.Settings
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import net.gotev.sipservice.SipFarEnd
import net.gotev.sipservice.SipService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import sdkapi.SdkApiServer
import vn.velneno.omicall.omisdk.receiver.FirebaseMessageReceiver
import vn.velneno.omicall.omisdk.utils.OmiStartCallStatus
import vn.velneno.omicall.omisdk.utils.PrefManager

class ApiJobsTest : SdkTestBase() {
    companion object {
        // RetrofitBuilder reads the base URL once, so one server serves every test.
        val server: SdkApiServer by lazy {
            // start runs before the property is set, so it carries the server's bound address.
            // Because server is lazy, the first test whose seed touches it does this once for the
            // whole class.
            SdkApiServer("pbx.test").start().also { System.setProperty("omisdk.baseUrl", it.baseUrl) }
        }
    }

    @Before
    fun seed() {
        server.addApiKey("key-1")
        server.addUser("100", "uuid-100", "Agent", password = "secret")
        server.addUser("200", "uuid-200", "Bob", "https://media.example/bob.png")
        // The device key under which the server files the push token, read back as
        // devices["100"]["device-1"] in the push-token test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @Test
    fun registerWithApiKeyRegistersTheAccountMadeOncePerUser() = runBlocking {
        // The client exists with its listener attached before registerWithApiKey runs.
        client()
        val logged = mutableListOf<String>()
        // Collects OkHttp's log messages so the test can check that the stored password never
        // appears in them. Requiring logged to be non-empty keeps that check from passing on no
        // output.
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        assertTrue(OmiClient.registerWithApiKey("key-1", "Alice", "usr-alice", "0901", false))
        deliver()
        val user = OmiClient.getInstance(app).getSipUser()!!
        assertTrue(SipService.accounts.containsKey("sip:$user@pbx.test"))
        val password = PrefManager.instance!!.pref().getString("omicall/password", null)!!
        assertTrue(logged.isNotEmpty() && logged.none { password in it })
        // A second register for the same user must leave the SIP user unchanged, so the account is
        // made only once.
        assertTrue(OmiClient.registerWithApiKey("key-1", "Alice", "usr-alice", "0901", false))
        assertEquals(user, OmiClient.getInstance(app).getSipUser())

        // A wrong key answers false and leaves the earlier SIP user and the stored API key as they
        // were.
        assertFalse(OmiClient.registerWithApiKey("wrong-key", "Carol", "usr-carol", "0902", false))
        assertEquals(user, OmiClient.getInstance(app).getSipUser())
        assertEquals("key-1", PrefManager.instance!!.pref().getString("omicall/apikey", null))
    }

    @Test
    fun pushTokenIsStoredAndLogoutRemovesDeviceCredentialsAndToken() = runBlocking {
        val client = registered()
        client.updatePushToken("voip-1", "fcm-1")
        // The FCM token, not the VoIP one, is what the server stores for user 100 on this device.
        assertEquals("fcm-1", server.devices["100"]!!["device-1"]!!["token"].asString)

        client.logout()
        // Logout acts through service intents, so its effects on the server, prefs and SIP
        // accounts are read only after deliver.
        deliver()
        assertTrue(server.devices["100"]!!.isEmpty())
        val pref = PrefManager.instance!!.pref()
        assertNull(pref.getString("omicall/user", null))
        assertNull(pref.getString("omicall/fcmToken", null))
        assertTrue(SipService.accounts.isEmpty())
    }

    @Test
    fun userLookupsAnswerMapsOrNull() = runBlocking {
        val client = registered()
        assertEquals("Bob", client.getUserInfo("200")!!["full_name"])
        assertNull(client.getUserInfo("999"))
        // User 100 was seeded without an avatar, so avatar_url comes back as an empty string
        // rather than null.
        assertEquals(mapOf("extension" to "100", "full_name" to "Agent", "avatar_url" to "", "uuid" to "uuid-100"),
            client.getCurrentUser())
        // Calling onReceive directly with a voip push for 200 is enough for getIncomingCallUser to
        // resolve that caller's UUID.
        FirebaseMessageReceiver().onReceive(app, Intent().putExtra("type", "voip").putExtra("remotePhone", "200"))
        assertEquals("uuid-200", client.getIncomingCallUser()!!["uuid"])
    }

    @Test
    fun startCallWithUuidResolvesOnceAndRefusesAnUnknownUuid() = runBlocking {
        val client = registered()
        assertEquals(OmiStartCallStatus.OMIStartCallSuccess, client.startCallWithUuid("uuid-200"))
        deliver()
        assertEquals("200", SipFarEnd.lastCall().number)
        // Ending with 486 clears the line, so the next startCallWithUuid is not refused as another
        // call.
        SipFarEnd.end(SipFarEnd.lastCall().id, 486)
        deliver()
        // Requests whose path ends in the UUID count its lookups. An unchanged count after the
        // second start shows the number was resolved once and then reused.
        val lookups = server.requests.count { it.endsWith("uuid-200") }
        assertEquals(OmiStartCallStatus.OMIStartCallSuccess, client.startCallWithUuid("uuid-200"))
        assertEquals(lookups, server.requests.count { it.endsWith("uuid-200") })
        deliver()
        assertEquals("200", SipFarEnd.lastCall().number)
        SipFarEnd.end(SipFarEnd.lastCall().id, 486)
        deliver()
        // A UUID the server does not know gives OMIInvalidUuid rather than a call.
        assertEquals(OmiStartCallStatus.OMIInvalidUuid, client.startCallWithUuid("uuid-none"))
    }
}
