/*
 * Switches the form between http and https and keeps the port in step. Any choice other than
 * "https", in any case, becomes "http". The port is replaced by the host's default for the new
 * scheme only when it is blank, equals the old scheme's default, or is one of four listed ports.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.data.defaultPortForServerAddress

internal class SchemeSelectedHandler(
    private val schemeDelegate: MutableState<String>,
    private val portDelegate: MutableState<String>,
    private val hostDelegate: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(next: String): Unit {
        val oldScheme = schemeDelegate.value
        val newScheme = if (next.equals("https", ignoreCase = true)) "https" else "http"
        schemeDelegate.value = newScheme
        val currentPort = portDelegate.value
        // oldScheme was captured before the write, so oldDefault reflects the previous scheme. For
        // example, port "8096" is replaced on switching to https, while "9000" stays unless it was
        // the old default.
        val oldDefault = defaultPortForServerAddress(hostDelegate.value, oldScheme)
        // Only replace the port when the user has not entered a custom one.
        if (
            currentPort.isBlank() ||
            currentPort == oldDefault ||
            currentPort == "80" ||
            currentPort == "443" ||
            currentPort == "8096" ||
            currentPort == "8920"
        ) {
            portDelegate.value = defaultPortForServerAddress(hostDelegate.value, newScheme)
        }
    }
}
