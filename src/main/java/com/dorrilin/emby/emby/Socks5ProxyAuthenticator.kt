/*
 * Keeps SOCKS5 proxy credentials for each proxy and installs a process-wide java.net.Authenticator
 * that answers password requests from them. register stores or replaces credentials under a
 * trimmed, lower-cased host:port key, and a blank username removes them. The installed
 * authenticator takes the host from the request's host string, then the site name, then the
 * address, and looks up the same key. Requests it cannot match are passed by reflection to
 * whichever default authenticator existed before. The concurrent map is shared between register
 * and the authenticator callback.
 */
package com.dorrilin.emby.emby

import com.dorrilin.emby.data.Socks5ProxyConfig
import java.lang.reflect.Method
import java.net.Authenticator
import java.net.InetAddress
import java.net.PasswordAuthentication
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object Socks5ProxyAuthenticator {
    internal data class ProxyCredentials(
        val username: String,
        val password: CharArray,
    )

    /**
     * Checked outside and inside the lock so that setDefault runs at most once, even if several
     * threads register at the same time.
     */
    private val installed = AtomicBoolean(false)
    private val credentialsByProxy = ConcurrentHashMap<String, ProxyCredentials>()

    @Volatile
    private var previousAuthenticator: Authenticator? = null

    /**
     * A null or blank username wipes and drops any stored entry, and the authenticator is not
     * installed.
     */
    fun register(config: Socks5ProxyConfig) {
        val key = proxyKey(config.host, config.port)
        val username = config.username?.trim().orEmpty()
        if (username.isBlank()) {
            credentialsByProxy.remove(key)?.let(::clear)
            return
        }

        ensureInstalled()
        val oldCredentials = credentialsByProxy.put(
            key,
            ProxyCredentials(
                username = username,
                password = config.password.orEmpty().toCharArray(),
            )
        )
        // Zeroing the replaced array does not change PasswordAuthentication objects already
        // returned, because the callback hands out copies.
        if (oldCredentials != null) {
            clear(oldCredentials)
        }
    }

    private fun ensureInstalled() {
        if (installed.get()) return

        synchronized(this) {
            if (installed.get()) return

            // This is captured before setDefault replaces it, so delegation goes to the earlier
            // authenticator and not back into this one.
            previousAuthenticator = getDefaultAuthenticator()
            Authenticator.setDefault(object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication? {
                    val previous = previousAuthenticator

                    // If the host string, site name and address are all missing or blank, there is
                    // no key to match, so the request is delegated.
                    val host = requestingHost
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: requestingSite
                            ?.hostName
                            ?.trim()
                            ?.takeIf { it.isNotEmpty() }
                        ?: requestingSite
                            ?.hostAddress
                            ?.trim()
                            ?.takeIf { it.isNotEmpty() }
                        ?: return delegateToPrevious(previous)

                    // For example, a request for " Proxy.LAN " on port 1080 becomes
                    // "proxy.lan:1080", the same key register builds.
                    val credentials = credentialsByProxy[proxyKey(host, requestingPort)]
                        ?: return delegateToPrevious(previous)

                    return PasswordAuthentication(
                        credentials.username,
                        credentials.password.copyOf(),
                    )
                }

                // Forwards the request to the authenticator that was installed before this one.
                private fun delegateToPrevious(previous: Authenticator?): PasswordAuthentication? {
                    if (previous == null) return null
                    return try {
                        // If the lookup by reflection failed, the request gets no credentials.
                        val method = requestInstanceMethod ?: return null
                        method.invoke(
                            previous,
                            requestingHost,
                            requestingSite,
                            requestingPort,
                            requestingProtocol,
                            requestingPrompt,
                            requestingScheme,
                            requestingURL,
                            requestorType,
                        ) as? PasswordAuthentication
                    } catch (_: Throwable) {
                        // Any error thrown while calling the earlier authenticator is reported as
                        // no credentials and is not rethrown.
                        null
                    }
                }
            })
            installed.set(true)
        }
    }

    /**
     * This overwrites the array in place, so every holder of that array sees only NUL characters
     * afterwards.
     */
    private fun clear(credentials: ProxyCredentials) {
        java.util.Arrays.fill(credentials.password, '\u0000')
    }

    /**
     * This returns null when the runtime has no getDefault method or the call fails.
     */
    private fun getDefaultAuthenticator(): Authenticator? =
        try {
            getDefaultMethod?.invoke(null) as? Authenticator
        } catch (_: Throwable) {
            null
        }

    private fun proxyKey(host: String, port: Int): String =
        "${host.trim().lowercase(Locale.US)}:$port"

    private val getDefaultMethod: Method? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        try {
            Authenticator::class.java.getMethod("getDefault")
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The request fields are forwarded in this parameter order, so the earlier authenticator sees
     * the original request.
     */
    private val requestInstanceMethod: Method? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        try {
            Authenticator::class.java.getMethod(
                "requestPasswordAuthenticationInstance",
                String::class.java,
                InetAddress::class.java,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                URL::class.java,
                Authenticator.RequestorType::class.java,
            )
        } catch (_: Throwable) {
            null
        }
    }
}
