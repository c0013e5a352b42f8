/*
 * STAND-IN, not the real SIP stack: the far end of the stand-in SipService, for runs and tests.
 * It plays the PBX and the remote party: it places incoming calls, rings, answers and ends calls,
 * and reports switchboard answers, video sizes and network stats.
 */
package net.gotev.sipservice;

import static net.gotev.sipservice.BroadcastEventReceiver.*;
import static net.gotev.sipservice.SipServiceCommand.*;

import android.content.Intent;

public final class SipFarEnd {
    private SipFarEnd() { }

    /**
     * An INVITE to the first registered account; the call reaches state 2, then rings (3).
     * Returns the call id.
     */
    public static int incomingCall(String fromNumber, String displayName, String sipNumber, String uuid, boolean isVideo) {
        String accountID = SipService.accounts.keySet().iterator().next();
        SipCall call = SipService.newCall(accountID, fromNumber, true, isVideo, uuid);
        SipService.send(new Intent(ACTION_INCOMING_CALL).putExtra(PARAM_ACCOUNT_ID, accountID)
                .putExtra(PARAM_CALL_ID, call.id).putExtra(PARAM_DISPLAY_NAME, displayName)
                .putExtra(PARAM_REMOTE_URI, "sip:" + fromNumber + "@" + accountID.split("@")[1])
                .putExtra(PARAM_IS_VIDEO, isVideo).putExtra(PARAM_UUID, uuid)
                .putExtra(PARAM_SIP_NUMBER, sipNumber).putExtra(PARAM_FROM_NUMBER, fromNumber));
        SipService.callState(call, 2, 0);
        SipService.callState(call, 3, 180);
        return call.id;
    }

    /** The remote party of an outgoing call rings (180). */
    public static void ringing(int callID) {
        SipService.callState(call(callID), 3, 180);
    }

    /** The remote party answers an outgoing call. */
    public static void answer(int callID) {
        SipService.confirm(call(callID));
    }

    /** The remote party hangs up (200), or the call fails or is cancelled with a SIP code. */
    public static void end(int callID, int statusCode) {
        SipService.disconnect(call(callID), statusCode);
    }

    public static void switchboardAnswer(String sip) {
        SipService.send(new Intent(ACTION_SWITCHBOARD_ANSWER).putExtra(PARAM_SIP, sip));
    }

    public static void videoSize(int width, int height) {
        SipService.send(new Intent(ACTION_VIDEO_SIZE).putExtra(PARAM_WIDTH, width).putExtra(PARAM_HEIGHT, height));
    }

    /** The call's network from now on, as the stack's next stream stats report it. */
    public static void networkStats(int callID, float mos, float jitter, float latency, float ppl) {
        call(callID).stat = new CallStat(mos, jitter, latency, ppl);
    }

    /** The newest call, the one the SDK placed last. */
    public static SipCall lastCall() {
        SipCall last = null;
        for (SipCall call : SipService.calls.values()) last = call;
        return last;
    }

    private static SipCall call(int callID) {
        SipCall call = SipService.calls.get(callID);
        if (call == null) throw new IllegalArgumentException("no call " + callID);
        return call;
    }
}
