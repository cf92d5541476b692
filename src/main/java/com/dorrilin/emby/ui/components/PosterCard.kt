/*
 * Draws a TV poster tile: a focusable card holding cropped artwork under two gradient overlays, an
 * optional pill badge at the top left, and a bottom-aligned title, optional subtitle and progress
 * bar. The card reports focus changes through onFocusStateChanged into a local flag. That flag
 * sets the title's weight and opacity, starts an optional marquee, and decides whether the
 * progress bar shows. Most sizes are multiplied by LocalTvMetrics scale and clamped to fixed dp
 * ranges.
 */
package com.dorrilin.emby.ui.components

import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.dorrilin.emby.ui.tv.LocalTvMetrics

@Composable
fun PosterCard(
  title: String,
  imageUrl: String?,
  imageLoader: ImageLoader,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  aspectRatio: Float = 2f / 3f,
  subtitle: String? = null,
  badgeText: String? = null,
  progress: Float? = null,
  titleMaxLines: Int = 1,
  reserveTitleHeight: Boolean = false,
  autoBringIntoView: Boolean = false,
  marqueeTitleWhenFocused: Boolean = false,
) {
  val tvMetrics = LocalTvMetrics.current
  // Corner radius is 16dp times the scale, clamped to 14–20dp. At scale 1.5 it would be 24dp and
  // becomes 20dp; at scale 0.5 it would be 8dp and becomes 14dp.
  val cardShape = RoundedCornerShape((16.dp * tvMetrics.scale).coerceIn(14.dp, 20.dp))
  // The request is sized for at most 220dp. When it comes back null, only the placeholder
  // background and overlays are drawn.
  val imageRequest = rememberTvImageRequest(
    url = imageUrl,
    maxSizeDp = 220,
  )

  // Keyed on title and imageUrl, so the focus flag starts again at false whenever the card is
  // given a different item.
  var hasFocus by remember(title, imageUrl) { mutableStateOf(false) }
  // reserveTitleHeight only changes alignment here: centered when true, start-aligned otherwise.
  // The subtitle uses the same alignment.
  val titleTextAlign = if (reserveTitleHeight) TextAlign.Center else TextAlign.Start

  Column(modifier = modifier) {

    // The card grows 3.5% and gains a white border and a deeper shadow when focused. Unfocused it
    // has no shadow.
    FocusCard(
      onClick = onClick,
      modifier = Modifier.fillMaxWidth(),
      shape = cardShape,
      focusedScale = 1.035f,
      focusedBorderWidth = (6.dp * tvMetrics.scale).coerceIn(4.dp, 8.dp),
      shadowElevationUnfocused = 0.dp,
      containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.16f),
      focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.22f),
      focusedBorderColor = Color.White.copy(alpha = 0.82f),
      shadowElevationFocused = (18.dp * tvMetrics.scale).coerceIn(12.dp, 22.dp),
      autoBringIntoView = autoBringIntoView,
      onFocusStateChanged = { hasFocus = it },
    ) {
      // The ratio is width to height, so a 150dp wide card with the default 2/3 is 225dp tall.
      // Background and clip use the same shape, so the cropped image keeps the rounded corners.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .aspectRatio(aspectRatio)
          .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f), cardShape)
          .clip(cardShape),
      ) {
        if (imageRequest != null) {
          AsyncImage(
            model = imageRequest,
            contentDescription = title,
            imageLoader = imageLoader,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
          )
        }

        // Darkens toward the bottom, up to 52% black, so the white title and subtitle stay
        // readable on bright artwork.
        Box(
          modifier = Modifier
            .fillMaxSize()
            .background(
              Brush.verticalGradient(
                listOf(
                  Color.White.copy(alpha = 0.08f),
                  Color.Transparent,
                  Color.Black.copy(alpha = 0.10f),
                  Color.Black.copy(alpha = 0.52f),
                ),
              ),
            ),
        )

        // Adds a faint white radial highlight over the whole image area.
        Box(
          modifier = Modifier
            .fillMaxSize()
            .background(
              Brush.radialGradient(
                listOf(
                  Color.White.copy(alpha = 0.18f),
                  Color.Transparent,
                ),
              ),
            ),
        )

        // Shown only for non-blank text. Modifier order matters here: the first padding offsets
        // the pill from the corner, and the padding after background and border insets the text
        // inside it. A 999dp radius makes both ends fully round.
        if (!badgeText.isNullOrBlank()) {
          Box(
            modifier = Modifier
              .padding(
                start = (12.dp * tvMetrics.scale).coerceIn(10.dp, 14.dp),
                top = (12.dp * tvMetrics.scale).coerceIn(10.dp, 14.dp),
              )
              .background(
                Color.Black.copy(alpha = 0.18f),
                RoundedCornerShape(999.dp),
              )
              .border(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.12f),
                shape = RoundedCornerShape(999.dp),
              )
              .padding(
                horizontal = (9.dp * tvMetrics.scale).coerceIn(7.dp, 10.dp),
                vertical = (4.dp * tvMetrics.scale).coerceIn(3.dp, 5.dp),
              ),
          ) {
            Text(
              text = badgeText,
              color = Color.White.copy(alpha = 0.86f),
              maxLines = 1,
              style = MaterialTheme.typography.labelSmall,
            )
          }
        }

        // Fills the image area with Arrangement.Bottom, so title, subtitle and bar stack upward
        // from the bottom edge.
        Column(
          modifier = Modifier
            .fillMaxSize()
            .padding(
              start = (14.dp * tvMetrics.scale).coerceIn(12.dp, 16.dp),
              top = (14.dp * tvMetrics.scale).coerceIn(12.dp, 16.dp),
              end = (14.dp * tvMetrics.scale).coerceIn(12.dp, 16.dp),
              bottom = (12.dp * tvMetrics.scale).coerceIn(10.dp, 14.dp),
            ),
          verticalArrangement = Arrangement.Bottom,
          horizontalAlignment = Alignment.Start,
        ) {
          // The title gets at least one line, even if titleMaxLines is zero or negative. Any
          // longer text ends in an ellipsis unless the marquee is running.
          Text(
            text = title,
            modifier = Modifier
              .fillMaxWidth()
              .then(
                if (hasFocus && marqueeTitleWhenFocused) {
                  // Scrolls only while focused and when the caller asks for it. Int.MAX_VALUE
                  // iterations keeps it looping, and Immediately starts it without a delay.
                  Modifier.basicMarquee(
                    iterations = Int.MAX_VALUE,
                    animationMode = MarqueeAnimationMode.Immediately,
                  )
                } else {
                  Modifier
                },
              ),
            color = Color.White.copy(alpha = if (hasFocus) 0.96f else 0.92f),
            maxLines = titleMaxLines.coerceAtLeast(1),
            overflow = TextOverflow.Ellipsis,
            textAlign = titleTextAlign,
            style = MaterialTheme.typography.titleSmall.copy(
              fontWeight = if (hasFocus) {
                androidx.compose.ui.text.font.FontWeight.SemiBold
              } else {
                androidx.compose.ui.text.font.FontWeight.Medium
              },
            ),
          )
          // A null or blank subtitle adds nothing, so the title sits directly at the bottom.
          if (!subtitle.isNullOrBlank()) {
            Text(
              text = subtitle,
              modifier = Modifier.padding(top = (4.dp * tvMetrics.scale).coerceAtLeast(2.dp)),
              color = Color.White.copy(alpha = 0.62f),
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              textAlign = titleTextAlign,
              style = MaterialTheme.typography.labelSmall,
            )
          }

          // Null counts as 0, and other values are clamped to 0..1. For example, 1.4 becomes 1
          // (full bar), and -0.2 becomes 0, which hides the bar.
          val normalizedProgress = progress?.coerceIn(0f, 1f) ?: 0f
          // The bar appears only on the focused card with some progress, so unfocused tiles stay
          // uncluttered.
          if (hasFocus && normalizedProgress > 0f) {
            Box(
              modifier = Modifier
                .padding(top = (8.dp * tvMetrics.scale).coerceIn(6.dp, 10.dp))
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.14f), RoundedCornerShape(999.dp)),
            ) {
              // Fills that fraction of the track, so 0.25 covers a quarter. Its 2dp vertical
              // padding gives it a height of 4dp, and the wrapping track takes the same height.
              Box(
                modifier = Modifier
                  .fillMaxWidth(normalizedProgress)
                  .background(Color.White.copy(alpha = 0.88f), RoundedCornerShape(999.dp))
                  .padding(vertical = 2.dp),
              )
            }
          }
        }
      }
    }
  }
}
