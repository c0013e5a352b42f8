/*
 * STAND-IN, not the real SIP stack: the native SIP/media engine can't be had here. This is the
 * endpoint of the stand-in SipService; it exists while the stack runs and keeps the flag that
 * the SDK sets while it reconnects after a network change.
 */
package net.gotev.sipservice;

public class SipEndpoint {
    private static SipEndpoint endpoint;

    private boolean isReconnecting = false;

    public static SipEndpoint getEndpoint() {
        return endpoint;
    }

    static void start() {
        if (endpoint == null) endpoint = new SipEndpoint();
    }

    static void stop() {
        endpoint = null;
    }

    public boolean isIsReconnecting() {
        return isReconnecting;
    }

    public void setIsReconnecting(boolean isReconnecting) {
        this.isReconnecting = isReconnecting;
    }
}
