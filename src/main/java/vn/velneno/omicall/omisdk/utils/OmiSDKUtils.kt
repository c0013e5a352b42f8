package vn.velneno.omicall.omisdk.utils

object OmiSDKUtils {
    /**
     * The avatar URL to load: an URL under the old base moves to the new base when both are set;
     * no URL gives "".
     */
    fun getAvatarUrl(url: String?, oldBaseUrl: String, newBaseUrl: String): String {
        if (url.isNullOrBlank()) return ""
        // With old "A/" and new "B/", "A/x.png" becomes "B/x.png". If either base is empty, the
        // URL is returned unchanged.
        if (oldBaseUrl.isNotEmpty() && newBaseUrl.isNotEmpty() && url.startsWith(oldBaseUrl)) {
            return newBaseUrl + url.removePrefix(oldBaseUrl)
        }
        return url
    }
}
