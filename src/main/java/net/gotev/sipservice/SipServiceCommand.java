/*
 * Builds the SDK's commands to SipService as explicit intents and sends them with startService.
 * command() fills the action, account id and call id that the per-call commands share, and each
 * helper chains its own extras onto it. stop, ipAddressChanged and getCodecPriorities carry only
 * an action. setAccount sends the account itself and returns the id the other commands take, so it
 * comes first. The last two methods write SipService's static fields directly instead of sending
 * an intent.
 */
package net.gotev.sipservice;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.view.Surface;

/**
 * The SDK's commands to the SIP service. Each one is an intent that the service takes in
 * onStartCommand, as Android services take commands; the service answers with the broadcasts
 * that BroadcastEventReceiver reads.
 */
public final class SipServiceCommand {

    public static final String AGENT_NAME = "AndroidSipService";

    /**
     * The service tells commands apart by these action strings; each helper sets exactly one.
     */
    public static final String ACTION_SET_ACCOUNT = "setAccount";
    public static final String ACTION_REMOVE_ACCOUNT = "removeAccount";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_IP_ADDRESS_CHANGED = "ipAddressChanged";
    public static final String ACTION_MAKE_CALL = "makeCall";
    public static final String ACTION_ACCEPT_INCOMING_CALL = "acceptIncomingCall";
    public static final String ACTION_DECLINE_INCOMING_CALL = "declineIncomingCall";
    public static final String ACTION_HANG_UP_CALL = "hangUpCall";
    public static final String ACTION_TOGGLE_MUTE = "toggleMute";
    public static final String ACTION_SET_MUTE = "setMute";
    public static final String ACTION_TOGGLE_HOLD = "toggleHold";
    public static final String ACTION_SET_HOLD = "setHold";
    public static final String ACTION_SEND_DTMF = "sendDtmf";
    public static final String ACTION_TRANSFER_CALL = "transferCall";
    public static final String ACTION_ATTENDED_TRANSFER_CALL = "attendedTransferCall";
    public static final String ACTION_SET_VIDEO_MUTE = "setVideoMute";
    public static final String ACTION_CHANGE_VIDEO_ORIENTATION = "changeVideoOrientation";
    public static final String ACTION_SET_INCOMING_VIDEO = "setIncomingVideo";
    public static final String ACTION_START_VIDEO_PREVIEW = "startVideoPreview";
    public static final String ACTION_STOP_VIDEO_PREVIEW = "stopVideoPreview";
    public static final String ACTION_SWITCH_VIDEO_CAPTURE_DEVICE = "switchVideoCaptureDevice";
    public static final String ACTION_GET_AUDIO_DEVICES = "getAudioDevices";
    public static final String ACTION_GET_CALL_STREAM_STAT = "getCallStreamStat";
    public static final String ACTION_GET_CODEC_PRIORITIES = "getCodecPriorities";

    /**
     * The account id, call id, number and video/transfer keys are also the ones
     * BroadcastEventReceiver reads from the service's broadcasts.
     */
    public static final String PARAM_ACCOUNT_DATA = "accountData";
    public static final String PARAM_ACCOUNT_ID = "accountID";
    public static final String PARAM_CALL_ID = "callId";
    public static final String PARAM_CALL_ID_DEST = "callIdDest";
    public static final String PARAM_NUMBER = "number";
    public static final String PARAM_IS_VIDEO = "isVideo";
    public static final String PARAM_IS_VIDEO_CONF = "isVideoConference";
    public static final String PARAM_IS_TRANSFER = "isTransfer";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_DTMF = "dtmf";
    public static final String PARAM_SURFACE = "surface";
    public static final String PARAM_ORIENTATION = "orientation";
    public static final String PARAM_DURATION = "duration";

    /**
     * Static helpers only; no instances.
     */
    private SipServiceCommand() { }

    /**
     * The component is explicit, so only SipService receives the intent. Account-wide commands
     * pass -1 as the call id. putExtra returns the same intent, which lets callers chain their
     * extras onto the result.
     */
    private static Intent command(Context context, String action, String accountID, int callID) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction(action);
        intent.putExtra(PARAM_ACCOUNT_ID, accountID);
        intent.putExtra(PARAM_CALL_ID, callID);
        return intent;
    }

    /**
     * Adds the account to the service, which registers it, and returns the id that every other
     * command names it by.
     */
    public static String setAccount(Context context, SipAccountData sipAccount) {
        // command() is not used: the whole account travels as a Serializable under
        // PARAM_ACCOUNT_DATA, with no account id extra.
        Intent intent = new Intent(context, SipService.class);
        intent.setAction(ACTION_SET_ACCOUNT);
        intent.putExtra(PARAM_ACCOUNT_DATA, sipAccount);
        context.startService(intent);
        return sipAccount.getIdUri();
    }

    public static void removeAccount(Context context, String accountID) {
        // -1 because the command concerns the account, not a call.
        context.startService(command(context, ACTION_REMOVE_ACCOUNT, accountID, -1));
    }

    public static void stop(Context context) {
        context.startService(new Intent(context, SipService.class).setAction(ACTION_STOP));
    }

    public static void ipAddressChanged(Context context) {
        context.startService(new Intent(context, SipService.class).setAction(ACTION_IP_ADDRESS_CHANGED));
    }

    public static void makeCall(Context context, String accountID, String numberToCall, boolean isVideo,
                                boolean isVideoConference, boolean isTransfer) {
        // The call id is -1 since there is no call to name yet; the number and the three flags
        // travel as extras.
        context.startService(command(context, ACTION_MAKE_CALL, accountID, -1)
                .putExtra(PARAM_NUMBER, numberToCall)
                .putExtra(PARAM_IS_VIDEO, isVideo)
                .putExtra(PARAM_IS_VIDEO_CONF, isVideoConference)
                .putExtra(PARAM_IS_TRANSFER, isTransfer));
    }

    public static void acceptIncomingCall(Context context, String accountID, int callID, boolean isVideo) {
        // isVideo tells the service how to accept this call.
        context.startService(command(context, ACTION_ACCEPT_INCOMING_CALL, accountID, callID)
                .putExtra(PARAM_IS_VIDEO, isVideo));
    }

    public static void declineIncomingCall(Context context, String accountID, int callID) {
        context.startService(command(context, ACTION_DECLINE_INCOMING_CALL, accountID, callID));
    }

    public static void hangUpCall(Context context, String accountID, int callID) {
        context.startService(command(context, ACTION_HANG_UP_CALL, accountID, callID));
    }

    /**
     * The toggle carries no value, so the result depends on the service's current mute state;
     * setCallMute below sends the wanted value under PARAM_VALUE instead.
     */
    public static void toggleCallMute(Context context, String accountID, int callID) {
        context.startService(command(context, ACTION_TOGGLE_MUTE, accountID, callID));
    }

    public static void setCallMute(Context context, String accountID, int callID, boolean mute) {
        context.startService(command(context, ACTION_SET_MUTE, accountID, callID).putExtra(PARAM_VALUE, mute));
    }

    /**
     * Like mute: the toggle depends on current state, while setCallHold sends an explicit value.
     */
    public static void toggleCallHold(Context context, String accountID, int callID) {
        context.startService(command(context, ACTION_TOGGLE_HOLD, accountID, callID));
    }

    public static void setCallHold(Context context, String accountID, int callID, boolean hold) {
        context.startService(command(context, ACTION_SET_HOLD, accountID, callID).putExtra(PARAM_VALUE, hold));
    }

    public static void sendDTMF(Context context, String accountID, int callID, String dtmfTone) {
        // The tone string is passed as given, with no checking here.
        context.startService(command(context, ACTION_SEND_DTMF, accountID, callID).putExtra(PARAM_DTMF, dtmfTone));
    }

    /**
     * Blind transfer of the call to another number.
     */
    public static void transferCall(Context context, String accountID, int callID, String number) {
        // Reuses PARAM_NUMBER, the key makeCall uses for the number to dial.
        context.startService(command(context, ACTION_TRANSFER_CALL, accountID, callID).putExtra(PARAM_NUMBER, number));
    }

    /**
     * Transfers the call to the party of the second call, once that call is up.
     */
    public static void attendedTransferCall(Context context, String accountID, int callIdOrig, int callIdDest) {
        // The original call goes in PARAM_CALL_ID and the second call in PARAM_CALL_ID_DEST.
        context.startService(command(context, ACTION_ATTENDED_TRANSFER_CALL, accountID, callIdOrig)
                .putExtra(PARAM_CALL_ID_DEST, callIdDest));
    }

    public static void setVideoMute(Context context, String accountID, int callID, boolean mute) {
        // PARAM_VALUE is shared with mute and hold; the action decides its meaning.
        context.startService(command(context, ACTION_SET_VIDEO_MUTE, accountID, callID).putExtra(PARAM_VALUE, mute));
    }

    public static void changeVideoOrientation(Context context, String accountID, int callID, int orientation) {
        // The orientation int goes through unchanged.
        context.startService(command(context, ACTION_CHANGE_VIDEO_ORIENTATION, accountID, callID)
                .putExtra(PARAM_ORIENTATION, orientation));
    }

    public static void setupIncomingVideoFeed(Context context, String accountID, int callID, Surface surface) {
        // The Surface is Parcelable, so it can travel as an intent extra; startVideoPreview does
        // the same.
        context.startService(command(context, ACTION_SET_INCOMING_VIDEO, accountID, callID).putExtra(PARAM_SURFACE, surface));
    }

    public static void startVideoPreview(Context context, String accountID, int callID, Surface surface) {
        context.startService(command(context, ACTION_START_VIDEO_PREVIEW, accountID, callID).putExtra(PARAM_SURFACE, surface));
    }

    public static void stopVideoPreview(Context context, String accountID, int callID) {
        context.startService(command(context, ACTION_STOP_VIDEO_PREVIEW, accountID, callID));
    }

    public static void switchVideoCaptureDevice(Context context, String accountID, int callID) {
        context.startService(command(context, ACTION_SWITCH_VIDEO_CAPTURE_DEVICE, accountID, callID));
    }

    public static void getAudioDevices(Context context, String accountID, int callID) {
        context.startService(command(context, ACTION_GET_AUDIO_DEVICES, accountID, callID));
    }

    /**
     * Asks for the call's stream statistics; the service answers with a CallStat broadcast that
     * carries the call duration given here.
     */
    public static void getCallStreamStat(Context context, String accountID, int callID, long duration) {
        // The duration is a long, put under PARAM_DURATION.
        context.startService(command(context, ACTION_GET_CALL_STREAM_STAT, accountID, callID)
                .putExtra(PARAM_DURATION, duration));
    }

    public static void getCodecPriorities(Context context) {
        context.startService(new Intent(context, SipService.class).setAction(ACTION_GET_CODEC_PRIORITIES));
    }

    /**
     * The service reads the camera through this manager when a video call starts.
     */
    public static void setCameraManager(CameraManager cameraManager) {
        // No intent is sent: the static field changes at once in this process instead of in order
        // with commands still queued for the service.
        SipService.cameraManager = cameraManager;
    }

    public static void enableSipDebugLogging(boolean enable) {
        // Like setCameraManager, a direct static write rather than a queued command.
        SipService.sipDebugLogging = enable;
    }
}
