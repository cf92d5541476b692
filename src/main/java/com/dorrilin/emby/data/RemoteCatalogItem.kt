package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/** Ressource distante : utilisée à la fois pour les dossiers et les éléments lisibles. */
@Serializable
data class RemoteCatalogItem(
    val id: String,
    /** Nom d'affichage. */
    val name: String? = null,
    /** Type renvoyé par Emby. */
    val type: String? = null,
    val isFolder: Boolean = false,
    /** Vrai si l'élément est lisible. */
    val playable: Boolean = false,
    val parentId: String? = null,
    /** Type de section Emby. */
    val collectionType: String? = null,
    val productionYear: Int? = null,
    val episodeLabel: String? = null,
    val overview: String? = null,
    /** Tag de l'image de l'élément, s'il y en a une. */
    val imageTag: String? = null,
)
