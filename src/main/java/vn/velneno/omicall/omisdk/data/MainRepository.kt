/*
 * Wraps ApiServices so that callers pass plain strings, builds the request bodies, and returns the
 * server's result unchanged. Token registration wraps one DeviceInfoModel in a list, logout sends
 * the same device fields with a "remove" action, and init packs name, UUID and phone, while the
 * two lookups forward directly. The repository keeps no state beyond the injected service, and
 * Retrofit's network or HTTP exceptions reach the caller.
 */
package vn.velneno.omicall.omisdk.data

import vn.velneno.omicall.omisdk.data.model.DeviceInfoModel
import vn.velneno.omicall.omisdk.data.model.DeviceInfosModel
import vn.velneno.omicall.omisdk.data.model.ExtensionAccount
import vn.velneno.omicall.omisdk.data.model.InitInfoModel
import vn.velneno.omicall.omisdk.data.model.RemoveDeviceInfo
import vn.velneno.omicall.omisdk.data.response.AccountInfo
import vn.velneno.omicall.omisdk.data.response.GeneralResponse

internal class MainRepository(private val apiServices: ApiServices) {

    suspend fun updateToken(
        appId: String,
        voIPToken: String,
        firebaseToken: String,
        deviceId:String,
        userName: String,
        domain: String,
        password: String
    ): Any {
        // Each call sends exactly one device, though the body holds a list, and env, device type
        // and app environment take DeviceInfoModel's defaults.
        return apiServices.addDeviceInfo(
            userName,
            domain,
            password,
            DeviceInfosModel(
                listOf(
                    DeviceInfoModel(
                        deviceId = deviceId,
                        token = firebaseToken,
                        voIPToken = voIPToken,
                        appId = appId
                    )
                )
            )
        )
    }

    suspend fun logout(
        appId: String,
        voIPToken: String,
        firebaseToken: String,
        deviceId:String,
        userName: String,
        domain: String,
        password: String
    ): Any {
        // deviceId goes both inside the DeviceInfoModel and as RemoveDeviceInfo's third argument,
        // after the "remove" action.
        return apiServices.logout(
            userName,
            domain,
            password,
            RemoveDeviceInfo(
                DeviceInfoModel(
                    deviceId = deviceId,
                    token = firebaseToken,
                    voIPToken = voIPToken,
                    appId = appId
                ),
                "remove",
                deviceId
            )
        )
    }

    suspend fun initInfo(
        apiKey: String,
        fullName: String,
        uuid: String,
        phone: String
    ): GeneralResponse<AccountInfo> {
        return apiServices.init(
            apiKey,
            InitInfoModel(fullName, uuid, phone)
        )
    }

    suspend fun infoFromUuid(
        userName: String,
        domain: String,
        password: String,
        uuid: String
    ): GeneralResponse<ExtensionAccount> =
        apiServices.infoFromUuid(userName, domain, password, uuid)

    /**
     * sip comes first here, unlike uuid in infoFromUuid, and moves to the last position for the
     * API call.
     */
    suspend fun infoFromSip(
        sip: String,
        userName: String,
        domain: String,
        password: String
    ): GeneralResponse<ExtensionAccount> =
        apiServices.infoFromSip(userName, domain, password, sip)
}
