/*
 * Handles the answer tap on the incoming-call heads-up notification. It answers through OmiClient
 * only while the client reports it is registered, and it opens the transparent activity whenever
 * the app is in the background.
 */
package vn.velneno.omicall.omisdk.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import vn.velneno.omicall.omisdk.OmiClient
import vn.velneno.omicall.omisdk.TransparentActivity
import vn.velneno.omicall.omisdk.utils.AppUtils

/**
 * Nhận broadcast khi người dùng nhấn trả lời trên HeadUp Notification
 */
class PickUpBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            if (OmiClient.getInstance(it.applicationContext).getIsRegister()) {
                OmiClient.getInstance(it.applicationContext).pickUp()
            }

            if (!AppUtils.isAppOnForeground(context)) {
                val myIntent = TransparentActivity.getIntent(
                    context,
                    "omicall/transparent_activity", null
                )
                // The flag is needed because the activity is started from a receiver's context.
                // The launch happens even when pickUp was skipped.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(context, myIntent, null)
            }
        }
    }
}
