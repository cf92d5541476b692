/*
 * Serializable library sort setting; defaults to field SortName, order Ascending.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class LibrarySortPreference(
    val field: String = "SortName",
    val order: String = "Ascending"
)
