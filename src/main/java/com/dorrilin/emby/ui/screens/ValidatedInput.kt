package com.dorrilin.emby.ui.screens

/**
 * Holds a base URL and a nullable override IP, and performs no validation itself.
 */
data class ValidatedInput(
    val baseUrl: String,
    val overrideIp: String?
)
