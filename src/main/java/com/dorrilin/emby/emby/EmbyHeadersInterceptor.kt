/*
 * Stamps each outgoing request with an Emby authorization header built from the device info and an
 * optional user id. It also adds a token header when an access token is present.
 */
package com.dorrilin.emby.emby

import okhttp3.Interceptor
import okhttp3.Response

class EmbyHeadersInterceptor(
    private val deviceInfo: EmbyDeviceInfo,
    private val userId: String?,
    private val accessToken: String?,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any existing value of that name instead of adding a second one.
        val request = chain.request().newBuilder()
            .header("X-Emby-Authorization", buildAuthorizationHeader(deviceInfo, userId))
            .apply {
                if (!accessToken.isNullOrBlank()) {
                    header("X-Emby-Token", accessToken)
                }
            }
            .build()
        return chain.proceed(request)
    }

    companion object {
        fun buildAuthorizationHeader(deviceInfo: EmbyDeviceInfo, userId: String?): String {
            val parts = buildList {
                // A null or blank user id drops UserId, so the header then begins with Client,
                // e.g. Emby Client="c", Device="d", DeviceId="i", Version="v".
                if (!userId.isNullOrBlank()) add("UserId=\"$userId\"")
                add("Client=\"${deviceInfo.client}\"")
                add("Device=\"${deviceInfo.device}\"")
                add("DeviceId=\"${deviceInfo.deviceId}\"")
                add("Version=\"${deviceInfo.version}\"")
            }
            return "Emby ${parts.joinToString(", ")}"
        }
    }
}
