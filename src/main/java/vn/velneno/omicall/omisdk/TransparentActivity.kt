package vn.velneno.omicall.omisdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * No UI: brings the host app to the front, after a call was answered from the notification, and
 * finishes.
 */
class TransparentActivity : Activity() {

    companion object {
        fun getIntent(context: Context, action: String, extras: Bundle?): Intent {
            val intent = Intent(context, TransparentActivity::class.java)
            intent.action = action
            extras?.let { intent.putExtras(it) }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // There is no launch intent when the host app has no launcher activity, and then nothing
        // is started.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            // REORDER_TO_FRONT brings an existing instance of the launch activity forward instead
            // of stacking a new one.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(it)
        }
        // The activity finishes in both cases, so it never stays in the task.
        finish()
    }
}
