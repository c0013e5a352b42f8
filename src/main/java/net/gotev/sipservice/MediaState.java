package net.gotev.sipservice;

/**
 * Media states of a call that the SIP service reports with their new value.
 */
public enum MediaState {
    /**
     * The value is sent as a Serializable extra, which goes by constant name, so renaming a
     * constant changes what receivers read.
     */
    LOCAL_HOLD,
    LOCAL_MUTE,
    LOCAL_VIDEO_MUTE
}
