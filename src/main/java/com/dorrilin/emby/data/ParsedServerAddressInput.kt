/*
 * Holds a server address split into scheme, host, port and path, all kept as strings.
 */
package com.dorrilin.emby.data

data class ParsedServerAddressInput(
    val scheme: String,
    val host: String,
    val port: String,
    val path: String
)
