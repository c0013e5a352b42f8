/*
 * Holds a user's full name, UUID and phone under snake_case JSON keys.
 */
package vn.velneno.omicall.omisdk.data.model

import com.google.gson.annotations.SerializedName

data class InitInfoModel(
    @SerializedName("full_name") val fullName: String,
    @SerializedName("usr_uuid") val usrUUID: String,
    @SerializedName("phone") val phone: String,
)
