/*
 * Retrofit HTTP calls for registering and removing a device's push tokens, initialising an
 * extension with an API key, and looking up an extension by UUID or SIP user. All are suspend
 * functions, so each must run in a coroutine. Every call except init authenticates with extension,
 * domain and password headers, while init sends only x-api-key.
 */
package vn.velneno.omicall.omisdk.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

import vn.velneno.omicall.omisdk.data.model.DeviceInfosModel
import vn.velneno.omicall.omisdk.data.model.ExtensionAccount
import vn.velneno.omicall.omisdk.data.model.InitInfoModel
import vn.velneno.omicall.omisdk.data.model.RemoveDeviceInfo
import vn.velneno.omicall.omisdk.data.response.AccountInfo
import vn.velneno.omicall.omisdk.data.response.GeneralResponse

internal interface ApiServices {

    /**
     * With the return type Any, Gson turns the response into generic maps, lists and numbers, so
     * callers get no typed fields.
     */
    @Headers("Accept: application/json")
    @POST("mobile_sdk/add_device_infos")
    suspend fun addDeviceInfo(
        @Header("extension") userName: String,
        @Header("domain") domain: String,
        @Header("password") password: String,
        @Body deviceInfosModel: DeviceInfosModel
    ): Any

    @POST("mobile_sdk/internal_phone/devices/add_or_remove")
    suspend fun logout(
        @Header("extension") userName: String,
        @Header("domain") domain: String,
        @Header("password") password: String,
        @Body removeInfo: RemoveDeviceInfo
    ): Any

    @POST("api/call_center/extensions/init")
    suspend fun init(
        @Header("x-api-key") apiKey: String,
        @Body initInfoModel: InitInfoModel
    ): GeneralResponse<AccountInfo>

    @GET("mobile_sdk/extensions/detail/{uuid}")
    suspend fun infoFromUuid(
        @Header("extension") userName: String,
        @Header("domain") domain: String,
        @Header("password") password: String,
        @Path("uuid") uuid: String,
    ): GeneralResponse<ExtensionAccount>

    /**
     * The type=sip_user query makes the same detail endpoint read the path value as a SIP user
     * rather than a UUID.
     */
    @GET("mobile_sdk/extensions/detail/{sip}?type=sip_user")
    suspend fun infoFromSip(
        @Header("extension") userName: String,
        @Header("domain") domain: String,
        @Header("password") password: String,
        @Path("sip") sip: String
    ): GeneralResponse<ExtensionAccount>
}
