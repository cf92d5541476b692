/*
 * Returns a composable that draws a play arrow at the given size, black when focused and white
 * otherwise.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * The null contentDescription marks the icon as decorative for accessibility services.
 */
private fun episodePlayIcon(actionIcon: Dp): @Composable (Boolean) -> Unit = { focused ->
  Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(actionIcon), tint = if (focused) Color.Black else Color.White)
}
