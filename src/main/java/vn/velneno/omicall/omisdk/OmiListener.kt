/*
 * Call callbacks delivered to the host app. Every method is abstract, so an implementation must
 * override all twelve. Only incomingReceived takes a nullable callerId; the other call callbacks
 * take a non-null Int.
 */
package vn.velneno.omicall.omisdk

/**
 * Call events of the SDK; the host app implements it and adds it with
 * OmiClient.addCallStateListener.
 */
interface OmiListener {
    fun incomingReceived(callerId: Int?, phoneNumber: String?, isVideo: Boolean)
    fun onOutgoingStarted(callerId: Int, phoneNumber: String?, isVideo: Boolean)
    fun onRinging(callerId: Int, transactionId: String?)
    fun onConnecting()
    fun onCallEstablished(callerId: Int, phoneNumber: String?, isVideo: Boolean, startTime: Long, transactionId: String?)
    fun onCallEnd(callInfo: Map<String, Any?>, statusCode: Int)
    fun onHold(isOnHold: Boolean)
    fun onMuted(isMuted: Boolean)
    fun onSwitchBoardAnswer(sip: String)
    fun onVideoSize(width: Int, height: Int)
    fun networkHealth(stat: Map<String, Any>, quality: Int)
    fun onAudioChanged(audioInfo: Map<String, Any>)
}
