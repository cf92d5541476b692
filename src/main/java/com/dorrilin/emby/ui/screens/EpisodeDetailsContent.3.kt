package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.ui.tv.LocalTvMetrics

@Composable
private fun EpisodeContextPanel(
    seriesName: String,
    positionText: String,
    watchStateText: String
) {
    val metrics = LocalTvMetrics.current
    Surface(
        shape = RoundedCornerShape((22.dp * metrics.scale).coerceIn(18.dp, 26.dp)),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.24f)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = (18.dp * metrics.scale).coerceIn(14.dp, 22.dp),
                    vertical = (14.dp * metrics.scale).coerceIn(12.dp, 18.dp)
                ),
            horizontalArrangement = Arrangement.spacedBy((18.dp * metrics.scale).coerceIn(12.dp, 18.dp)),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1 : 0.7 : 0.9 split the width left after gaps; the series name gets 1/2.6,
            // about 38%.
            EpisodeContextValue("剧集", seriesName, Modifier.weight(1f))
            EpisodeContextValue("位置", positionText, Modifier.weight(0.7f))
            EpisodeContextValue("状态", watchStateText, Modifier.weight(0.9f))
        }
    }
}

@Composable
private fun EpisodeContextValue(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.84f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
