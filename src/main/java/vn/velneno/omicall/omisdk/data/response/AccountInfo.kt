/*
 * Links a user UUID to that user's PBX account, nested in JSON.
 */
package vn.velneno.omicall.omisdk.data.response

import com.google.gson.annotations.SerializedName

data class AccountInfo(
    @SerializedName("usr_uuid") val usrUuid: String,
    @SerializedName("pbx_account") val pbxAccount: PbxAccount
)
