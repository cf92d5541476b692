package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BaseItemPerson(
    @SerialName("Id")
    val id: String? = null,
    @SerialName("PrimaryImageTag")
    val primaryImageTag: String? = null,
)
