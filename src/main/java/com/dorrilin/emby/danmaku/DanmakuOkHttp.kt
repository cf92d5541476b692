package com.dorrilin.emby.danmaku

import com.dorrilin.emby.data.Socks5ProxyConfig
import com.dorrilin.emby.emby.Socks5ProxyAuthenticator
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

object DanmakuOkHttp {
    // Responses go to an HTTP cache in cacheDir; a proxy, when given, carries every call.
    fun create(cacheDir: File, cacheBytes: Long, socks5Proxy: Socks5ProxyConfig?): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .cache(Cache(cacheDir, cacheBytes))
        if (socks5Proxy != null) {
            Socks5ProxyAuthenticator.register(socks5Proxy)
            builder.proxy(socks5Proxy.proxy)
        }
        return builder.build()
    }
}
