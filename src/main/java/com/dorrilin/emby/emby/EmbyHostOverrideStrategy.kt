/*
 * Says how a server's override IP is applied, or why it is skipped.
 */
package com.dorrilin.emby.emby

data class EmbyHostOverrideStrategy(
    val overrideIp: String?,
    val useDnsOverride: Boolean,
    val rewriteHostThroughProxy: Boolean,
    val ignoredReason: String? = null,
)
