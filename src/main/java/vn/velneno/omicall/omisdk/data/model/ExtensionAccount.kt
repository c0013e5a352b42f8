/*
 * Extension details from the UUID and SIP lookups, mapped from snake_case JSON fields.
 */
package vn.velneno.omicall.omisdk.data.model

import com.google.gson.annotations.SerializedName

internal data class ExtensionAccount(
    @SerializedName("extension")
    val extension: String,
    @SerializedName("uuid")
    val uuid: String,
    @SerializedName("full_name")
    val fullName: String,
    @SerializedName("avatar_url")
    val avatarUrl: String
)
