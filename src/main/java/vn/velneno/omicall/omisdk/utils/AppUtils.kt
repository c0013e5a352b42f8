package vn.velneno.omicall.omisdk.utils

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.atomic.AtomicInteger

object AppUtils {
    /**
     * Ids start at 101 because incrementAndGet adds before returning.
     */
    private val notificationId = AtomicInteger(100)

    /**
     * True while one of the host app's activities is started, as ProcessLifecycleOwner sees it.
     */
    fun isAppOnForeground(context: Context): Boolean {
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    fun getNotificationId(): Int = notificationId.incrementAndGet()

    /**
     * Internal extensions are short numbers; outside phone numbers have seven digits or more.
     */
    fun isInternalPhoneNumber(number: String): Boolean {
        // Empty gives false. "105" is internal, while "0901234" has seven digits and is not.
        return number.isNotEmpty() && number.length < 7
    }
}
