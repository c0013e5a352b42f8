/*
 * String keys for notification, channel, ringtone and incoming-call screen settings, all under the
 * "omicall/" prefix, so code that writes a setting and code that reads it share one spelling. The
 * object holds no state, and each key is a compile-time constant that callers inline as a literal.
 */
package vn.velneno.omicall.omisdk.const_

internal object PrefConstants {
    /**
     * Only the string value identifies an entry: renaming a constant is harmless, but editing a
     * value makes it a different key from the one earlier code wrote.
     */
    const val NOTIFICATION_ICON = "omicall/notification_icon"
    const val NOTIFICATION_AVATAR = "omicall/notification_avatar"
    const val FULLSCREEN_BACKGROUND_COLOR = "omicall/incoming_background_color"
    const val BUTTON_ACCEPT = "omicall/incoming_accept_button_image"
    const val BUTTON_DECLINE = "omicall/incoming_decline_button_image"
    const val NOTIFICATION_MISSED_CALL_PREFIX = "omicall/prefix_missed_mall_message"
    const val USER_NAME_KEY = "omicall/user_name_key"

    /*Inbound channel*/
    const val INBOUND_CHANNEL_ID = "omicall/inbound_channel_id"
    const val INBOUND_CHANNEL_NAME = "omicall/inbound_channel_name"

    /*Missed channel*/
    const val MISSED_CHANNEL_ID = "omicall/missed_channel_id"
    const val MISSED_CHANNEL_NAME = "omicall/missed_channel_name"
    const val RINGTONE = "omicall/ringtone"
    const val SHOW_MISSED_CALL = "omicall/show_missed_call"

    /*Incoming call*/
    const val FULLSCREEN_TEXT_COLOR = "omicall/fullscreen_text_color"
    const val FULLSCREEN_AVATAR = "omicall/fullscreen_avatar"
    const val FULLSCREEN_AVATAR_SIZE = "omicall/fullscreen_avatar_size"
    const val OLD_AVATAR_BASE_URL = "omicall/old_avatar_base_url"
    const val NEW_AVATAR_BASE_URL = "omicall/new_avatar_base_url"
    const val VIDEO_CALL_TEXT = "omicall/video_call_text"
    const val INTERNAL_CALL_TEXT = "omicall/internal_call_text"
    const val INBOUND_CALL_TEXT = "omicall/inbound_call_text"
    const val UNKNOWN_CONTACT_TEXT = "omicall/unknown_contact_text"
    const val SHOW_UUID = "omicall/show_uuid"
}
