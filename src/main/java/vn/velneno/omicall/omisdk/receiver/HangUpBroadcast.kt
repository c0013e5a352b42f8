/*
 * Handles the decline button of the incoming-call notification: stops NotificationService, then
 * declines through OmiClient only when getIsRegister is true; a null context does nothing.
 */
package vn.velneno.omicall.omisdk.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import vn.velneno.omicall.omisdk.OmiClient
import vn.velneno.omicall.omisdk.service.NotificationService

class HangUpBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            NotificationService.stop(context)
            if (OmiClient.getInstance(context.applicationContext).getIsRegister()) {
                OmiClient.getInstance(context.applicationContext).decline()
            }
        }
    }
}
