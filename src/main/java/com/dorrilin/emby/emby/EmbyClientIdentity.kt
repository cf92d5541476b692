package com.dorrilin.emby.emby

import android.os.Build

/**
 * How the app names itself to the server: in X-Emby-Authorization and as the players' User-Agent.
 */
object EmbyClientIdentity {
    private const val CLIENT = "TVX Emby"
    private const val VERSION = "0.1.1-beta37"

    fun deviceInfo(deviceId: String): EmbyDeviceInfo = EmbyDeviceInfo(
        client = CLIENT,
        device = Build.MODEL,
        deviceId = deviceId,
        version = VERSION,
    )

    fun userAgent(): String = "TVX-Emby/$VERSION"
}
