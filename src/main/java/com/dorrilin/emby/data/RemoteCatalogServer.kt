/*
 * Holds one remote catalog server; absent active or loggedIn fields decode as false.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCatalogServer(
    val id: String,
    val name: String,
    val active: Boolean = false,
    val loggedIn: Boolean = false,
)
