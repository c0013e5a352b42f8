/*
 * Turns the SIP service's broadcasts into typed method calls. register listens for nine actions
 * and records the context. onReceive reads the account id and call id for every action, then
 * unpacks that action's extras with defaults and calls one hook. The hooks do nothing here, so a
 * subclass overrides only the ones it needs. register must come before any hook can fire, and
 * unregister must use a context the receiver was registered on.
 */
package net.gotev.sipservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import static net.gotev.sipservice.SipServiceCommand.PARAM_ACCOUNT_ID;
import static net.gotev.sipservice.SipServiceCommand.PARAM_CALL_ID;
import static net.gotev.sipservice.SipServiceCommand.PARAM_IS_TRANSFER;
import static net.gotev.sipservice.SipServiceCommand.PARAM_IS_VIDEO;
import static net.gotev.sipservice.SipServiceCommand.PARAM_IS_VIDEO_CONF;
import static net.gotev.sipservice.SipServiceCommand.PARAM_NUMBER;

import java.util.Objects;

/**
 * Receives the SIP service's broadcasts and hands each to its callback; subclasses override the
 * callbacks they need.
 */
public class BroadcastEventReceiver extends BroadcastReceiver {

    /**
     * register's filter adds all nine actions and onReceive has a case for each; a new action
     * needs both, or it is either never delivered or silently dropped.
     */
    public static final String ACTION_CALL_STATE = "net.gotev.sipservice.CALL_STATE";
    public static final String ACTION_INCOMING_CALL = "net.gotev.sipservice.INCOMING_CALL";
    public static final String ACTION_OUTGOING_CALL = "net.gotev.sipservice.OUTGOING_CALL";
    public static final String ACTION_STACK_STATUS = "net.gotev.sipservice.STACK_STATUS";
    public static final String ACTION_REGISTRATION = "net.gotev.sipservice.REGISTRATION";
    public static final String ACTION_CALL_MEDIA_STATE = "net.gotev.sipservice.CALL_MEDIA_STATE";
    public static final String ACTION_VIDEO_SIZE = "net.gotev.sipservice.VIDEO_SIZE";
    public static final String ACTION_SWITCHBOARD_ANSWER = "net.gotev.sipservice.SWITCHBOARD_ANSWER";
    public static final String ACTION_CALL_STREAM_STAT = "net.gotev.sipservice.CALL_STREAM_STAT";

    /**
     * Extra keys the sender must use. The account id, call id, number and video/transfer flags
     * reuse SipServiceCommand's names, so commands and broadcasts share them.
     */
    public static final String PARAM_CALL_STATE = "callState";
    public static final String PARAM_CALL_STATUS = "callStatus";
    public static final String PARAM_CONNECT_TIMESTAMP = "connectTimestamp";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_DISPLAY_NAME = "displayName";
    public static final String PARAM_REMOTE_URI = "remoteUri";
    public static final String PARAM_SIP_NUMBER = "sipNumber";
    public static final String PARAM_FROM_NUMBER = "fromNumber";
    public static final String PARAM_STACK_STARTED = "stackStarted";
    public static final String PARAM_REGISTRATION_CODE = "registrationCode";
    public static final String PARAM_MEDIA_STATE = "mediaState";
    public static final String PARAM_MEDIA_STATE_VALUE = "mediaStateValue";
    public static final String PARAM_WIDTH = "width";
    public static final String PARAM_HEIGHT = "height";
    public static final String PARAM_SIP = "sip";
    public static final String PARAM_REQ_AT = "reqAt";
    public static final String PARAM_CALL_STAT = "callStat";

    /**
     * Overwritten by register and by every onReceive, so it holds the context last seen.
     */
    private Context receiverContext;

    public Context getReceiverContext() {
        return receiverContext;
    }

    public void register(Context context) {
        receiverContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CALL_STATE);
        filter.addAction(ACTION_INCOMING_CALL);
        filter.addAction(ACTION_OUTGOING_CALL);
        filter.addAction(ACTION_STACK_STATUS);
        filter.addAction(ACTION_REGISTRATION);
        filter.addAction(ACTION_CALL_MEDIA_STATE);
        filter.addAction(ACTION_VIDEO_SIZE);
        filter.addAction(ACTION_SWITCHBOARD_ANSWER);
        filter.addAction(ACTION_CALL_STREAM_STAT);
        // RECEIVER_NOT_EXPORTED, added in API 33, keeps other apps' broadcasts out. Older releases
        // lack that flag, so they use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        // Android throws IllegalArgumentException if this receiver is not registered on that
        // context.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String would throw, so intents without an action end here.
        if (intent == null || intent.getAction() == null) return;
        receiverContext = context;
        String accountID = intent.getStringExtra(PARAM_ACCOUNT_ID);
        // Read for every action, even those that ignore it: a missing account id is null and a
        // missing call id is -1.
        int callID = intent.getIntExtra(PARAM_CALL_ID, -1);
        switch (intent.getAction()) {
            case ACTION_CALL_STATE:
                // State, status and timestamp default to -1 when absent. A missing uuid becomes
                // "", so onCallState never sees a null uuid, unlike onIncomingCall's.
                onCallState(accountID, callID, intent.getIntExtra(PARAM_CALL_STATE, -1),
                        intent.getIntExtra(PARAM_CALL_STATUS, -1),
                        intent.getLongExtra(PARAM_CONNECT_TIMESTAMP, -1),
                        Objects.toString(intent.getStringExtra(PARAM_UUID), ""));
                break;
            case ACTION_INCOMING_CALL:
                onIncomingCall(accountID, callID, intent.getStringExtra(PARAM_DISPLAY_NAME),
                        intent.getStringExtra(PARAM_REMOTE_URI), intent.getBooleanExtra(PARAM_IS_VIDEO, false),
                        intent.getStringExtra(PARAM_UUID), intent.getStringExtra(PARAM_SIP_NUMBER),
                        intent.getStringExtra(PARAM_FROM_NUMBER));
                break;
            case ACTION_OUTGOING_CALL:
                onOutgoingCall(accountID, callID, intent.getStringExtra(PARAM_NUMBER),
                        intent.getBooleanExtra(PARAM_IS_VIDEO, false),
                        intent.getBooleanExtra(PARAM_IS_VIDEO_CONF, false),
                        intent.getBooleanExtra(PARAM_IS_TRANSFER, false));
                break;
            case ACTION_STACK_STATUS:
                onStackStatus(intent.getBooleanExtra(PARAM_STACK_STARTED, false));
                break;
            case ACTION_REGISTRATION:
                onRegistration(accountID, intent.getIntExtra(PARAM_REGISTRATION_CODE, -1));
                break;
            case ACTION_CALL_MEDIA_STATE:
                // A missing extra passes null as the MediaState; an extra of another type throws
                // ClassCastException.
                onCallMediaState(accountID, callID, (MediaState) intent.getSerializableExtra(PARAM_MEDIA_STATE),
                        intent.getBooleanExtra(PARAM_MEDIA_STATE_VALUE, false));
                break;
            case ACTION_VIDEO_SIZE:
                // A missing width or height is passed as 0.
                onVideoSize(intent.getIntExtra(PARAM_WIDTH, 0), intent.getIntExtra(PARAM_HEIGHT, 0));
                break;
            case ACTION_SWITCHBOARD_ANSWER:
                onSwitchBoardAnswer(intent.getStringExtra(PARAM_SIP));
                break;
            case ACTION_CALL_STREAM_STAT:
                // The CallStat extra must be present, because its four fields are read directly
                // below; reqAt defaults to 0.
                CallStat stat = (CallStat) intent.getSerializableExtra(PARAM_CALL_STAT);
                onCallStreamStat(intent.getLongExtra(PARAM_REQ_AT, 0), stat.mos, stat.jitter, stat.latency, stat.ppl);
                break;
        }
    }

    /**
     * Hooks run on the thread onReceive runs on, which for this registration is the main thread.
     * An action with no overridden hook, or one outside the switch, is ignored.
     */
    public void onCallState(String accountID, int callID, int callStateCode, int callStatusCode,
                            long connectTimestamp, String uuid) { }

    public void onIncomingCall(String accountID, int callID, String displayName, String remoteUri,
                               boolean isVideo, String uuid, String sipNumber, String fromNumber) { }

    public void onOutgoingCall(String accountID, int callID, String number, boolean isVideo,
                               boolean isVideoConference, boolean isTransfer) { }

    public void onStackStatus(boolean started) { }

    public void onRegistration(String accountID, int registrationStateCode) { }

    public void onCallMediaState(String accountID, int callID, MediaState stateType, boolean stateValue) { }

    public void onVideoSize(int width, int height) { }

    public void onSwitchBoardAnswer(String sip) { }

    public void onCallStreamStat(long reqAt, float mos, float jitter, float latency, float ppl) { }
}
