/*
 * Builds a Retrofit client for one JSON POST that registers a purchase along with package, user,
 * FCM token and install time. build uses a single debug flag to choose both the base URL and the
 * logging level. It puts the logging interceptor into an OkHttp client, hands that client to
 * Retrofit, and returns the generated RegisterServiceApi. Callers supply the Authorization and
 * User-Agent headers on each register call.
 */
package com.telriro.premiumhelper.register

import o.x.a.a
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

object RegisterService {
    data class ServiceConfig(
        val endpoint: String,
        val testEndpoint: String,
        val authToken: String
    ) {
        companion object {
            private val Default = ServiceConfig(
                endpoint = "=",
                testEndpoint = "=",
                authToken = "Bearer YOUR_AUTH_TOKEN"
            )

            /**
             * Returns the same shared Default instance on every read.
             */
            val default: ServiceConfig get() = Default
        }
    }

    interface RegisterServiceApi {
        /**
         * Declared with no return type, so callers get no response value; being suspend, it must
         * be called from a coroutine.
         */
        @Headers("Content-Type: application/json")
        @POST("api/v1/register")
        suspend fun register(
            @Body request: RegisterRequest,
            @Header("Authorization") token: String,
            @Header("User-Agent") userAgent: String
        )
    }

    data class RegisterRequest(
        val packageName: String,
        val obfuscatedUserID: String,
        val sku: String,
        val purchaseToken: String,
        val fcmToken: String,
        val installTimestamp: Long
    )

    fun build(debugMode: Boolean): RegisterServiceApi {
        // Request/response bodies are only logged in debug mode
        val logging = HttpLoggingInterceptor().apply {
            level = if (debugMode) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        /**
         * The debug flag also switches servers: true picks testEndpoint, false picks endpoint.
         */
        val endpoint = if (debugMode) ServiceConfig.default.testEndpoint else ServiceConfig.default.endpoint

        val retrofit = Retrofit.Builder()
            .baseUrl(endpoint)
            .client(client)
            .addConverterFactory(a.f())
            .build()
        return retrofit.create(RegisterServiceApi::class.java)
    }
}
