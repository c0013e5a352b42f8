package vn.velneno.omicall.omisdk.utils

object CallUtils {
    /**
     * The caller's number to show: the user part of a SIP URI ("sip:100@realm" shows "100"), or
     * the fallback when that part is empty.
     */
    fun getRemoteNumber(remote: String, fallback: String): String {
        // "100@realm" without the prefix also gives "100", and "@realm" gives the fallback.
        return remote.removePrefix("sip:").substringBefore("@").ifEmpty { fallback }
    }
}
