/*
 * Holds one PBX account's SIP login, server, transport and Opus codec settings, mapped from JSON
 * by Gson.
 */
package vn.velneno.omicall.omisdk.data.response

import com.google.gson.annotations.SerializedName

data class PbxAccount(
    @SerializedName("display_name") val displayName: String,
    @SerializedName("sip_user") val sipUser: String,
    @SerializedName("sip_password") val sipPassword: String,
    @SerializedName("sip_web_socket_server") val sipWebSocketServer: String,
    @SerializedName("sip_realm") val sipRealm: String,
    @SerializedName("sip_proxy") val sipProxy: String,
    @SerializedName("sip_proxy_port") val sipProxyPort: String,
    @SerializedName("stun_servers") val stunServers: List<Any>,
    val transport: List<String>,
    @SerializedName("use_opus") val useOpus: Boolean,
    @SerializedName("opus_quality") val opusQuality: Long,
    @SerializedName("host") val host: String?
)
