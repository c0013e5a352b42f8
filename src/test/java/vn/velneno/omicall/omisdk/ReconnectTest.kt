/*
 * Checks that a network switch while the app is in front sends exactly one ipAddressChanged
 * command to a service. Seeing the same network again sends none. The connectivity callback is
 * dropped when the app goes to the back and registered again when it returns.
 */
package vn.velneno.omicall.omisdk

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class ReconnectTest : SdkTestBase() {

    @Test
    fun aNetworkChangeInFrontReconnectsOnceAndTheCallbackFollowsTheApp() {
        registered()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        fun toFront() {
            appInFront(true)
            // Two seconds of main-looper time let delayed work queued on going to the front run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        fun switchTo(netId: Int): Int {
            val network = ShadowNetwork.newInstance(netId)
            connectivity.networkCallbacks.forEach {
                it.onAvailable(network)
                it.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance())
            }
            // Each callback gets onAvailable then onCapabilitiesChanged, as on a real switch. Only
            // the ipAddressChanged intents delivered afterwards are counted.
            return deliver().count { it.action == "ipAddressChanged" }
        }

        toFront()
        assertEquals(1, switchTo(42))
        assertEquals(0, switchTo(42))
        appInFront(false)
        // Going to the back must unregister the callback; coming back must register exactly one.
        assertTrue(connectivity.networkCallbacks.isEmpty())
        toFront()
        assertEquals(1, connectivity.networkCallbacks.size)
        assertEquals(1, switchTo(43))
    }
}
