/*
 * Handles the SOCKS5 proxy switch as a zero-argument click callback. If the proxy is on or
 * configured, it flips the enabled state at once and saves the form fields through container.prefs
 * in a coroutine. Otherwise it only opens the proxy dialog.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

import com.dorrilin.emby.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Toggles the SOCKS5 proxy, or opens the proxy dialog when it is off and not yet configured.
internal class SocksProxyToggleAction(
    private val proxyConfigured: Boolean,
    private val scope: CoroutineScope,
    private val socksProxyEnabled: MutableState<Boolean>,
    private val showProxyDialog: MutableState<Boolean>,
    private val container: AppContainer,
    private val proxyPortInt: Int?,
    private val socksProxyHost: MutableState<String>,
    private val socksProxyUsername: MutableState<String>,
    private val socksProxyPassword: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Switching off always works, but switching on needs proxyConfigured.
        if (socksProxyEnabled.value || proxyConfigured) {
            // The new value is captured before launching, so the coroutine saves the same value
            // the UI just shows.
            val next = !socksProxyEnabled.value
            socksProxyEnabled.value = next
            scope.launch {
                // A null proxyPortInt keeps the stored port, and the host is saved trimmed.
                container.prefs.update { cur ->
                    cur.copy(
                        socks5Enabled = next,
                        socks5Host = socksProxyHost.value.trim(),
                        socks5Port = proxyPortInt ?: cur.socks5Port,
                        socks5Username = socksProxyUsername.value.trim().ifBlank {
                            // A username that is blank after trimming is saved as null.
                            null as String?
                        },
                        socks5Password = socksProxyPassword.value.ifEmpty {
                            // The password is not trimmed; only an empty string becomes null.
                            null as String?
                        }
                    )
                }
            }
        } else {
            // Reached only when the proxy is off and not configured, and no preference is written.
            showProxyDialog.value = true
        }
    }
}
