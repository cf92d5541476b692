/*
 * One person in an item's People list. Every field is optional and decodes as null when absent.
 */
package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BaseItemPerson(
    @SerialName("Id")
    val id: String? = null,
    @SerialName("Name")
    val name: String? = null,
    @SerialName("Role")
    val role: String? = null,
    @SerialName("Type")
    val type: String? = null,
    @SerialName("PrimaryImageTag")
    val primaryImageTag: String? = null,
)
