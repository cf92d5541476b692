/*
 * Holds one titled group of saved servers, tagged with the kind of section it is.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.StoredServer

data class ServerListSection(
    val kind: ServerSectionKind,
    val title: String,
    val summary: String,
    val servers: List<StoredServer>,
)
