/*
 * STAND-IN, not the real SIP stack: the native SIP/media engine and the PBX behind it can't be
 * had here. This plain service keeps accounts and calls and answers each SipServiceCommand with
 * the broadcasts a SIP stack sends (call states 1 calling, 2 incoming, 3 early, 4 connecting,
 * 5 confirmed, 6 disconnected). SipFarEnd plays the PBX and the remote party.
 */
package net.gotev.sipservice;

import static net.gotev.sipservice.BroadcastEventReceiver.*;
import static net.gotev.sipservice.SipServiceCommand.*;

import android.app.Service;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.view.Surface;

import java.util.LinkedHashMap;
import java.util.Map;

public class SipService extends Service {
    public static String sip_user_agent;
    public static CameraManager cameraManager;
    public static boolean sipDebugLogging = false;
    public static int codecPriorityRequests = 0;
    public static int audioDeviceRequests = 0;

    static SipService running;
    public static final Map<String, SipAccountData> accounts = new LinkedHashMap<>();
    public static final Map<Integer, SipCall> calls = new LinkedHashMap<>();
    private static int lastCallId = 0;

    public static SipCall getCurrentCall(String accountID, int callID) {
        SipCall call = calls.get(callID);
        return call != null && call.accountID.equals(accountID) ? call : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        accounts.clear();
        calls.clear();
        SipEndpoint.stop();
    }

    @Override
    public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String accountID = intent.getStringExtra(PARAM_ACCOUNT_ID);
        SipCall call = getCurrentCall(accountID, intent.getIntExtra(PARAM_CALL_ID, -1));
        switch (intent.getAction()) {
            case ACTION_SET_ACCOUNT:
                SipAccountData data = (SipAccountData) intent.getSerializableExtra(PARAM_ACCOUNT_DATA);
                if (!complete(data)) {
                    // An incomplete account fails with 401 and no network traffic at all. The real
                    // stack sends a REGISTER and reports the registrar's answer.
                    registration(data.getIdUri(), 401);
                    break;
                }
                accounts.put(data.getIdUri(), data);
                if (SipEndpoint.getEndpoint() == null) {
                    SipEndpoint.start();
                    send(new Intent(ACTION_STACK_STATUS).putExtra(PARAM_STACK_STARTED, true));
                }
                // Any complete account is reported as registered with 200, whatever its password,
                // unlike the real stack, where the registrar decides.
                registration(data.getIdUri(), 200);
                break;
            case ACTION_REMOVE_ACCOUNT:
                accounts.remove(accountID);
                break;
            case ACTION_STOP:
                accounts.clear();
                calls.clear();
                SipEndpoint.stop();
                send(new Intent(ACTION_STACK_STATUS).putExtra(PARAM_STACK_STARTED, false));
                stopSelf();
                break;
            case ACTION_IP_ADDRESS_CHANGED:
                // Each account is reported as registered again at once and the reconnect flag is
                // cleared, with no re-registration over the new network as the real stack
                // performs.
                for (String id : accounts.keySet()) registration(id, 200);
                if (SipEndpoint.getEndpoint() != null) SipEndpoint.getEndpoint().setIsReconnecting(false);
                break;
            case ACTION_MAKE_CALL:
                if (!accounts.containsKey(accountID)) break;
                boolean isVideo = intent.getBooleanExtra(PARAM_IS_VIDEO, false);
                call = newCall(accountID, intent.getStringExtra(PARAM_NUMBER), false, isVideo, "");
                send(new Intent(ACTION_OUTGOING_CALL).putExtra(PARAM_ACCOUNT_ID, accountID)
                        .putExtra(PARAM_CALL_ID, call.id).putExtra(PARAM_NUMBER, call.number)
                        .putExtra(PARAM_IS_VIDEO, isVideo)
                        .putExtra(PARAM_IS_VIDEO_CONF, intent.getBooleanExtra(PARAM_IS_VIDEO_CONF, false))
                        .putExtra(PARAM_IS_TRANSFER, intent.getBooleanExtra(PARAM_IS_TRANSFER, false)));
                callState(call, 1, 0);
                break;
            case ACTION_ACCEPT_INCOMING_CALL:
                if (call != null && call.incoming && !call.confirmed) confirm(call);
                break;
            case ACTION_DECLINE_INCOMING_CALL:
                if (call != null) disconnect(call, 603);
                break;
            case ACTION_HANG_UP_CALL:
                // What a SIP stack reports: 200 after a BYE, 487 for a cancelled INVITE, 603 for
                // an incoming call refused before answering.
                if (call != null) disconnect(call, call.confirmed ? 200 : call.incoming ? 603 : 487);
                break;
            case ACTION_TOGGLE_MUTE:
            case ACTION_SET_MUTE:
                if (call == null) break;
                call.localMute = intent.hasExtra(PARAM_VALUE) ? intent.getBooleanExtra(PARAM_VALUE, false) : !call.localMute;
                mediaState(call, MediaState.LOCAL_MUTE, call.localMute);
                break;
            case ACTION_TOGGLE_HOLD:
            case ACTION_SET_HOLD:
                if (call == null) break;
                call.localHold = intent.hasExtra(PARAM_VALUE) ? intent.getBooleanExtra(PARAM_VALUE, false) : !call.localHold;
                mediaState(call, MediaState.LOCAL_HOLD, call.localHold);
                break;
            case ACTION_SET_VIDEO_MUTE:
                if (call == null) break;
                call.videoMute = intent.getBooleanExtra(PARAM_VALUE, false);
                mediaState(call, MediaState.LOCAL_VIDEO_MUTE, call.videoMute);
                break;
            case ACTION_SEND_DTMF:
                // The digits are only recorded on the call, while the real stack sends them as
                // DTMF to the far end.
                if (call != null) call.dtmf.append(intent.getStringExtra(PARAM_DTMF));
                break;
            case ACTION_TRANSFER_CALL:
                // Only the target is stored: no REFER goes out and the call stays up, unlike a
                // real blind transfer.
                if (call != null) call.transferredTo = intent.getStringExtra(PARAM_NUMBER);
                break;
            case ACTION_ATTENDED_TRANSFER_CALL:
                if (call != null) call.attendedTransferTo = intent.getIntExtra(PARAM_CALL_ID_DEST, -1);
                break;
            case ACTION_CHANGE_VIDEO_ORIENTATION:
                if (call != null) call.videoOrientation = intent.getIntExtra(PARAM_ORIENTATION, 0);
                break;
            case ACTION_SET_INCOMING_VIDEO:
                // The surface is only kept on the call and nothing is drawn on it, unlike the real
                // stack, which renders the remote video there.
                if (call != null) call.incomingVideoFeed = intent.getParcelableExtra(PARAM_SURFACE);
                break;
            case ACTION_START_VIDEO_PREVIEW:
                if (call != null) call.previewFeed = intent.getParcelableExtra(PARAM_SURFACE);
                break;
            case ACTION_STOP_VIDEO_PREVIEW:
                if (call != null) call.previewFeed = null;
                break;
            case ACTION_SWITCH_VIDEO_CAPTURE_DEVICE:
                if (call != null) call.frontCamera = !call.frontCamera;
                break;
            case ACTION_GET_AUDIO_DEVICES:
                audioDeviceRequests++;
                break;
            case ACTION_GET_CODEC_PRIORITIES:
                codecPriorityRequests++;
                break;
            case ACTION_GET_CALL_STREAM_STAT:
                if (call == null) break;
                // The stats are whatever SipFarEnd.networkStats last set, or zeros, not values
                // measured from a media stream as in the real stack.
                send(new Intent(ACTION_CALL_STREAM_STAT).putExtra(PARAM_ACCOUNT_ID, accountID)
                        .putExtra(PARAM_CALL_ID, call.id)
                        .putExtra(PARAM_REQ_AT, intent.getLongExtra(PARAM_DURATION, 0))
                        .putExtra(PARAM_CALL_STAT, call.stat));
                break;
        }
        return START_NOT_STICKY;
    }

    private static boolean complete(SipAccountData data) {
        return notEmpty(data.getUsername()) && notEmpty(data.getPassword())
                && notEmpty(data.getRealm()) && notEmpty(data.getHost());
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    static SipCall newCall(String accountID, String number, boolean incoming, boolean isVideo, String uuid) {
        SipCall call = new SipCall(++lastCallId, accountID, number, incoming, isVideo, uuid);
        calls.put(call.id, call);
        return call;
    }

    static void confirm(SipCall call) {
        callState(call, 4, 200);
        call.confirmed = true;
        callState(call, 5, 200);
    }

    static void disconnect(SipCall call, int status) {
        calls.remove(call.id);
        callState(call, 6, status);
    }

    static void callState(SipCall call, int state, int status) {
        call.state = state;
        send(new Intent(ACTION_CALL_STATE).putExtra(PARAM_ACCOUNT_ID, call.accountID)
                .putExtra(PARAM_CALL_ID, call.id).putExtra(PARAM_CALL_STATE, state)
                .putExtra(PARAM_CALL_STATUS, status).putExtra(PARAM_UUID, call.uuid)
                .putExtra(PARAM_CONNECT_TIMESTAMP, call.confirmed ? System.currentTimeMillis() : 0L));
    }

    private static void registration(String accountID, int code) {
        send(new Intent(ACTION_REGISTRATION).putExtra(PARAM_ACCOUNT_ID, accountID)
                .putExtra(PARAM_REGISTRATION_CODE, code));
    }

    private static void mediaState(SipCall call, MediaState state, boolean value) {
        send(new Intent(ACTION_CALL_MEDIA_STATE).putExtra(PARAM_ACCOUNT_ID, call.accountID)
                .putExtra(PARAM_CALL_ID, call.id).putExtra(PARAM_MEDIA_STATE, state)
                .putExtra(PARAM_MEDIA_STATE_VALUE, value));
    }

    static void send(Intent intent) {
        if (running == null) throw new IllegalStateException("the SIP service is not running");
        running.sendBroadcast(intent.setPackage(running.getPackageName()));
    }
}
