/*
 * Token registration body, serialised as a device_infos JSON array.
 */
package vn.velneno.omicall.omisdk.data.model

import com.google.gson.annotations.SerializedName

data class DeviceInfosModel(
    @SerializedName("device_infos")
    val deviceInfos: List<DeviceInfoModel>
)
