/*
 * Wraps a reply's status code and message around a payload typed by T.
 */
package vn.velneno.omicall.omisdk.data.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class GeneralResponse<out T>(
    @SerializedName("status_code") val statusCode: Long,
    @SerializedName("message") val message: String,
    @SerializedName("payload") val payload: T?
) : Serializable
