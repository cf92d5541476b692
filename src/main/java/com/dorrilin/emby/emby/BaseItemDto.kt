package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required. The server leaves out fields not asked for in Fields=, so every other field
 * decodes as null when absent.
 */
@Serializable
data class BaseItemDto(
    @SerialName("Id")
    val id: String,
    @SerialName("Name")
    val name: String? = null,
    @SerialName("Type")
    val type: String? = null,
    @SerialName("IsFolder")
    val isFolder: Boolean? = null,
    @SerialName("ParentId")
    val parentId: String? = null,
    @SerialName("CollectionType")
    val collectionType: String? = null,
    @SerialName("MediaType")
    val mediaType: String? = null,
    @SerialName("ProductionYear")
    val productionYear: Int? = null,
    @SerialName("Overview")
    val overview: String? = null,
    @SerialName("IndexNumber")
    val indexNumber: Int? = null,
    @SerialName("ParentIndexNumber")
    val parentIndexNumber: Int? = null,
    @SerialName("SeriesId")
    val seriesId: String? = null,
    @SerialName("SeriesName")
    val seriesName: String? = null,
    @SerialName("ChildCount")
    val childCount: Int? = null,
    @SerialName("RunTimeTicks")
    val runTimeTicks: Long? = null,
    @SerialName("CommunityRating")
    val communityRating: Double? = null,
    @SerialName("OfficialRating")
    val officialRating: String? = null,
    @SerialName("Genres")
    val genres: List<String>? = null,
    @SerialName("People")
    val people: List<BaseItemPerson>? = null,
    @SerialName("PrimaryImageTag")
    val primaryImageTag: String? = null,
    @SerialName("ImageTags")
    val imageTags: Map<String, String>? = null,
    @SerialName("BackdropImageTags")
    val backdropImageTags: List<String>? = null,
    @SerialName("UserData")
    val userData: UserItemDataDto? = null,
)
