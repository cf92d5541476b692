/*
 * Holds a loaded subtitle's file path together with its MIME type.
 */
package com.dorrilin.emby.ui.screens

data class LoadedSubtitle(
    val filePath: String,
    val mimeType: String
)
