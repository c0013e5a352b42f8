package vn.velneno.omicall.omisdk.data

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitBuilder {

    /**
     * Trailing slash is required for Retrofit to resolve the relative endpoint paths.
     */
    private const val BASE_URL = "https://public-v1-stg.sdk-api.example/"

    /**
     * Built once when the object is first touched; every caller shares this client.
     */
    val apiService: ApiServices = getRetrofit().create(ApiServices::class.java)

    private fun getRetrofit(): Retrofit {

        val logging = HttpLoggingInterceptor()
        // HEADERS level keeps the payloads, with the SIP password and push tokens, out of the log.
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS)
        // Keep credentials out of the request log
        logging.redactHeader("password")
        logging.redactHeader("x-api-key")

        // Connect timeout stays at the OkHttp default; only read and write are raised to 30
        // seconds.
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // The system property omisdk.baseUrl points the SDK at another server, such as the
        // replacement server of stubs/ on this machine.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("omisdk.baseUrl") ?: BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }
}
