/*
 * Bundles device details, a type string and the id of the device to remove.
 */
package vn.velneno.omicall.omisdk.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson writes each field under its snake_case key, nesting the device details as an object.
 */
data class RemoveDeviceInfo(
    @SerializedName("device_info") val deviceInfo: DeviceInfoModel,
    @SerializedName("type") val type: String,
    @SerializedName("remove_device_id") val removeDeviceId: String
)
