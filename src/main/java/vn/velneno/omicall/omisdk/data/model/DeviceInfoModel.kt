/*
 * One device's push registration, serialised with snake_case names; env and device_type default to
 * 1 and app_env to "1", so callers set only ids and tokens.
 */
package vn.velneno.omicall.omisdk.data.model

import com.google.gson.annotations.SerializedName

data class DeviceInfoModel(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("voip_token")
    val voIPToken: String,
    @SerializedName("env")
    val env: Int = 1,
    @SerializedName("device_type")
    val deviceType: Int = 1,
    @SerializedName("app_id")
    val appId: String = "",
    @SerializedName("app_env")
    val appEnv: String = "1"
)
