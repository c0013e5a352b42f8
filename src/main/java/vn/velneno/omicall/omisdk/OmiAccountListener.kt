package vn.velneno.omicall.omisdk

/**
 * Account status of the SDK; the host app implements it and adds it with
 * OmiClient.addAccountListener.
 */
interface OmiAccountListener {
    /**
     * This is called with each new status: true for online, false for offline.
     */
    fun onAccountStatus(online: Boolean)
}
