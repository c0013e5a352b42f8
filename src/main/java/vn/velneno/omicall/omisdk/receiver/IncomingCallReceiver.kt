/*
 * Turns SIP service broadcast events into calls on the OmiClient singleton, which is fetched each
 * time from the receiver context's application context. onCallState maps invite states 1 to 6 to
 * OmiClient's outgoing, transfer, connecting, started and disconnected callbacks. The other
 * overrides pass on several kinds of event: incoming and outgoing call starts, stack and
 * registration status, hold and mute changes, switchboard answers and stream statistics. The only
 * state the receiver keeps is mCallID. It pins the first call to reach the early state, so that
 * only that call's disconnect, or a disconnect while nothing is pinned, is reported and clears
 * OmiClient's call list.
 */
package vn.velneno.omicall.omisdk.receiver

import android.content.Context
import android.util.Log

import net.gotev.sipservice.BroadcastEventReceiver
import net.gotev.sipservice.MediaState
import net.gotev.sipservice.SipServiceCommand

import vn.velneno.omicall.omisdk.OmiClient
import vn.velneno.omicall.omisdk.service.NotificationService

class IncomingCallReceiver : BroadcastEventReceiver() {
    /**
     * -1 means no call is tracked. It is set at state 3 and reset when that same call, or any call
     * while none is tracked, reaches state 6.
     */
    private var mCallID = -1

    override fun onCallState(
        accountID: String?,
        callID: Int,
        callStateCode: Int,
        callStatusCode: Int,
        connectTimestamp: Long,
        uuid: String
    ) {
        // The base handler runs first and OmiClient is told afterwards. States outside 1 to 6 fall
        // into the empty else branch, so only the base class sees them.
        super.onCallState(accountID, callID, callStateCode, callStatusCode, connectTimestamp, uuid)
        when (callStateCode) {
            1 -> {
                Log.d("OMISDK", "onCallState: PJSIP_INV_STATE_CALLING -> $callStateCode - $callStatusCode")
                OmiClient.getInstance(receiverContext.applicationContext).onOutGoing(callID)
            }
            2 -> {
                Log.d("OMISDK", "onCallState: PJSIP_INV_STATE_INCOMING -> $callStateCode - $callStatusCode")
            }
            3 -> {
                Log.d("OMISDK", "onCallState: PJSIP_INV_STATE_EARLY -> $callStateCode - $callStatusCode")
                // Only the first call to turn early is tracked. If call 7 is tracked and call 9
                // then turns early, mCallID stays 7 and canTransfer is never called for 9.
                if (mCallID == -1) {
                    mCallID = callID
                    OmiClient.getInstance(receiverContext.applicationContext).canTransfer(uuid, callID)
                }
            }
            4 -> {
                Log.d(
                    "OMISDK",
                    "onCallState: PJSIP_INV_STATE_CONNECTING -> $callStateCode - $callStatusCode"
                )
                OmiClient.getInstance(receiverContext.applicationContext).onConnecting(callID)
            }
            5 -> {
                Log.d(
                    "OMISDK",
                    "onCallState: PJSIP_INV_STATE_CONFIRMED -> $callStateCode - $callStatusCode"
                )
                OmiClient.getInstance(receiverContext.applicationContext).onCallStarted(
                    callID,
                    connectTimestamp
                )
            }
            6 -> {
                Log.d(
                    "OMISDK",
                    "onCallState: PJSIP_INV_STATE_DISCONNECTED -> $callStateCode - $callStatusCode"
                )
                // A disconnect for any call other than the tracked one is dropped while a call is
                // tracked; with none tracked (a call that failed before ringing) it is handed on.
                if (mCallID == callID || mCallID == -1) {
                    // Status 487 sets the client-wide isWaitingAcceptOrDeclineCall flag before
                    // onDisconnected runs, so that handler already sees it. Any other status
                    // leaves the flag unchanged.
                    if (callStatusCode == 487) {
                        OmiClient.isWaitingAcceptOrDeclineCall = true
                    }
                    OmiClient.getInstance(receiverContext.applicationContext).onDisconnected(
                        callID,
                        callStatusCode
                    )
                    // The reset happens after onDisconnected, which frees tracking for the next
                    // call. clear() empties the whole call list, not only this call's entry.
                    mCallID = -1
                    OmiClient.getInstance(receiverContext.applicationContext).callList.clear()
                }
            }
            else -> {
            }
        }
    }

    override fun onVideoSize(width: Int, height: Int) {
        super.onVideoSize(width, height)
        OmiClient.getInstance(receiverContext.applicationContext).onVideoSize(
            width, height
        )
    }

    override fun onIncomingCall(
        accountID: String?,
        callID: Int,
        displayName: String?,
        remoteUri: String?,
        isVideo: Boolean,
        uuid: String?,
        sipNumber: String?,
        fromNumber: String?
    ) {
        // The uuid, which may be null, is stored as the notification transaction id before
        // OmiClient hears of the call. Anything that reads NotificationService.transactionId
        // during onIncomingReceived therefore sees this call's value.
        NotificationService.transactionId = uuid
        OmiClient.getInstance(receiverContext.applicationContext).onIncomingReceived(
            callID,
            fromNumber,
            sipNumber,
            isVideo
        )
        super.onIncomingCall(
            accountID,
            callID,
            displayName,
            remoteUri,
            isVideo,
            uuid,
            sipNumber,
            fromNumber
        )
    }

    override fun onOutgoingCall(
        accountID: String?,
        callID: Int,
        number: String?,
        isVideo: Boolean,
        isVideoConference: Boolean,
        isTransfer: Boolean
    ) {
        // OmiClient is notified before the base class. The conference and transfer flags go only
        // to the base class.
        OmiClient.getInstance(receiverContext.applicationContext).onOutgoingStarted(
            callID,
            number,
            isVideo
        )
        super.onOutgoingCall(accountID, callID, number, isVideo, isVideoConference, isTransfer)
    }

    override fun onStackStatus(started: Boolean) {
        super.onStackStatus(started)
        // online mirrors the stack flag and is set before updateAccountStatus, so that call reads
        // the new value. Codec priorities are requested only once the stack is up, using
        // OmiClient's own context.
        OmiClient.getInstance(receiverContext.applicationContext).online = started
        OmiClient.getInstance(receiverContext.applicationContext).updateAccountStatus()
        if (started) {
            SipServiceCommand.getCodecPriorities(OmiClient.getInstance(receiverContext.applicationContext).context)
        }
    }

    override fun onRegistration(accountID: String?, registrationStateCode: Int) {
        super.onRegistration(accountID, registrationStateCode)
        // Only a registration code of exactly 200 marks the client online. Any other code turns it
        // offline.
        OmiClient.getInstance(receiverContext.applicationContext).online = registrationStateCode == 200
        OmiClient.getInstance(receiverContext.applicationContext).updateAccountStatus()
    }

    override fun onCallMediaState(accountID: String?, callID: Int, stateType: MediaState?, stateValue: Boolean) {
        super.onCallMediaState(accountID, callID, stateType, stateValue)
        // Audio mute and video mute both reach onMuted, so the client cannot tell them apart here.
        // Any other media state, or null, goes only to the base class.
        if (stateType == MediaState.LOCAL_HOLD) {
            OmiClient.getInstance(receiverContext.applicationContext).onHold(stateValue)
        } else if (stateType == MediaState.LOCAL_MUTE || stateType == MediaState.LOCAL_VIDEO_MUTE) {
            OmiClient.getInstance(receiverContext.applicationContext).onMuted(stateValue)
        }
    }

    override fun onSwitchBoardAnswer(sip: String) {
        super.onSwitchBoardAnswer(sip)
        OmiClient.getInstance(receiverContext.applicationContext).onSwitchboardAnswer(sip)
    }

    override fun onCallStreamStat(
        reqAt: Long,
        mos: Float,
        jitter: Float,
        latency: Float,
        ppl: Float
    ) {
        super.onCallStreamStat(reqAt, mos, jitter, latency, ppl)
        // The quality figures are passed through unchanged and in the same order, after the base
        // class has seen them.
        OmiClient.getInstance(receiverContext.applicationContext).onReceiveStat(
            reqAt,
            mos,
            jitter,
            latency,
            ppl
        )
    }

}
