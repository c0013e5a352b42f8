/*
 * STAND-IN, not the real SIP stack: a call as the stand-in SipService keeps it. The SDK reads
 * its state and mute flag; runs and tests read what the SDK's commands left on it.
 */
package net.gotev.sipservice;

import android.view.Surface;

public class SipCall {
    public final int id;
    public final String accountID;
    public final String number;
    public final boolean incoming;
    public final boolean isVideo;
    public final String uuid;

    int state = 0;
    boolean confirmed = false;
    boolean localMute = false;
    public boolean localHold = false;
    public boolean videoMute = false;
    public final StringBuilder dtmf = new StringBuilder();
    public String transferredTo;
    public int attendedTransferTo = -1;
    public Surface incomingVideoFeed;
    public Surface previewFeed;
    public boolean frontCamera = true;
    public int videoOrientation = -1;
    CallStat stat = new CallStat(0f, 0f, 0f, 0f);

    SipCall(int id, String accountID, String number, boolean incoming, boolean isVideo, String uuid) {
        this.id = id;
        this.accountID = accountID;
        this.number = number;
        this.incoming = incoming;
        this.isVideo = isVideo;
        this.uuid = uuid;
    }

    public int getCurrentState() {
        return state;
    }

    public boolean isLocalMute() {
        return localMute;
    }
}
