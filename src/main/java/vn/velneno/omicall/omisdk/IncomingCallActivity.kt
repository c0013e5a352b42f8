/*
 * Full-screen answer screen for an incoming call. onCreate records itself in fa and fills name,
 * number, uuid, SIP user and time from NotificationService's statics, the intent's extras and the
 * SDK's preferences. It also sizes the avatar and applies the optional colours and button
 * drawables from those preferences. Accept calls pickUp. End stops the notification service,
 * declines and finishes. onDestroy clears fa only if it still points at this instance.
 */
package vn.velneno.omicall.omisdk

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.belnotix.omisdk.R
import com.belnotix.omisdk.databinding.IncomingCallActivityBinding
import java.text.DateFormat
import java.util.Date
import vn.velneno.omicall.omisdk.const_.PrefConstants
import vn.velneno.omicall.omisdk.service.NotificationService
import vn.velneno.omicall.omisdk.utils.PrefManager

/**
 * The full-screen incoming-call screen that the incoming-call notification opens; accept picks the
 * call up, end declines it. NotificationService.stop finishes it through fa.
 */
class IncomingCallActivity : AppCompatActivity() {

    companion object {
        /**
         * Holds the live instance so other code can finish it; it is cleared in onDestroy.
         */
        var fa: Activity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fa = this
        val binding = IncomingCallActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val pref = (PrefManager.instance ?: PrefManager(this)).pref()
        val isVideo = intent.getBooleanExtra("isVideo", false)

        // Shows userName unless it is null or blank, then the UNKNOWN_CONTACT_TEXT preference,
        // then an empty string.
        binding.remoteDisplayName.text = NotificationService.userName?.ifBlank { null }
            ?: pref.getString(PrefConstants.UNKNOWN_CONTACT_TEXT, null).orEmpty()
        binding.remoteNumber.text = intent.getStringExtra("number").orEmpty()
        binding.remoteUuid.text = NotificationService.uuid.orEmpty()
        // The uuid row shows only if SHOW_UUID is true, which is false when unset.
        binding.remoteUuid.visibility = if (pref.getBoolean(PrefConstants.SHOW_UUID, false)) View.VISIBLE else View.GONE
        binding.sipNumber.text = pref.getString("omicall/user", "")
        binding.startAt.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
        binding.directionIcon.setImageResource(
            if (isVideo) android.R.drawable.presence_video_online else android.R.drawable.sym_call_incoming
        )

        // The preference is in dp: the default 120 at density 2.0 gives 240 px.
        val avatarSize = (pref.getInt(PrefConstants.FULLSCREEN_AVATAR_SIZE, 120) * resources.displayMetrics.density).toInt()
        binding.avatarWrapper.layoutParams.width = avatarSize
        binding.avatarWrapper.layoutParams.height = avatarSize
        val avatar = NotificationService.avatarBitmap
        if (avatar != null) {
            binding.avatarContent.setImageBitmap(avatar)
        } else {
            binding.avatarContent.setImageResource(drawable(pref.getString(PrefConstants.FULLSCREEN_AVATAR, null)))
        }
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so stored
        // colours must be in a form it accepts, such as "#FF0000".
        pref.getString(PrefConstants.FULLSCREEN_TEXT_COLOR, null)?.let { color ->
            listOf(binding.remoteDisplayName, binding.remoteNumber, binding.remoteUuid, binding.sipNumber, binding.startAt)
                .forEach { it.setTextColor(Color.parseColor(color)) }
        }
        pref.getString(PrefConstants.FULLSCREEN_BACKGROUND_COLOR, null)?.let {
            binding.backgroundView.setBackgroundColor(Color.parseColor(it))
        }
        val accept = drawable(pref.getString(PrefConstants.BUTTON_ACCEPT, null))
        val decline = drawable(pref.getString(PrefConstants.BUTTON_DECLINE, null))
        // A 0 from drawable() means no such host drawable, so the SDK's own button is used.
        binding.btnAcceptCall.setImageResource(if (accept == 0) R.drawable.ic_inbound_btn_accept else accept)
        binding.btnEndCall.setImageResource(if (decline == 0) R.drawable.ic_inbound_btn_decline else decline)

        // Accepting does not finish this screen here.
        binding.btnAcceptCall.setOnClickListener {
            OmiClient.getInstance(applicationContext).pickUp()
        }
        // Stops the notification service first, then declines the call, then closes the screen.
        binding.btnEndCall.setOnClickListener {
            NotificationService.stop(applicationContext)
            OmiClient.getInstance(applicationContext).decline()
            finish()
        }
    }

    override fun onDestroy() {
        // The identity check keeps an older instance's destroy from clearing fa after a newer
        // instance has set it.
        if (fa === this) fa = null
        super.onDestroy()
    }

    /**
     * The host app's drawable of that name, 0 for none.
     */
    private fun drawable(name: String?): Int {
        // A null or blank name returns 0 without a lookup; getIdentifier also returns 0 when the
        // host has no drawable of that name.
        if (name.isNullOrBlank()) return 0
        return resources.getIdentifier("$packageName:drawable/$name", null, null)
    }
}
