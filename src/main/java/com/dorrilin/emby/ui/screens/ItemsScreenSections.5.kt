package com.dorrilin.emby.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.rememberTvImageRequest
import kotlinx.coroutines.launch

// A focusable poster card with an image, gradients, an optional badge and title text,
// and an optional progress bar shown while focused.
@Composable
fun LibraryGridCard(
    title: String,
    subtitle: String? = null,
    badgeText: String? = null,
    progress: Float? = null,
    imageUrl: String?,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 2f / 3f,
    radius: Dp = 16.dp,
    titleMaxLines: Int = 1,
    posterOwnsFocusFrame: Boolean = true,
    bringEntireCardIntoViewOnFocus: Boolean = true,
    onFocused: (() -> Unit)? = null,
    onFocusSettled: (() -> Unit)? = null
) {
    // The request may be null, for example with no URL. The card then shows only the dark backdrop
    // and overlays.
    val imageRequest: ImageRequest? = rememberTvImageRequest(
        data = imageUrl,
        sizePx = 220
    )
    // The focus flag and the bring-into-view requester are keyed on title and imageUrl, so a card
    // recomposed for a different item starts unfocused with a fresh requester.
    var focused by remember(title, imageUrl) { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val bringIntoViewRequester = remember(title, imageUrl) { BringIntoViewRequester() }
    val shape = RoundedCornerShape(radius)
    // A null progress counts as 0, and values are clamped to 0..1. For example, 1.3 becomes 1 and
    // -0.2 becomes 0.
    val normalizedProgress = (progress ?: 0f).coerceIn(0f, 1f)
    val backdropColor = Color(0xFF0B0C10)

    Box(
        modifier = modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .graphicsLayer {
                // Unfocused cards draw at 90% opacity, which lets the focused one stand out.
                alpha = when {
                    focused -> 1f
                    else -> 0.9f
                }
            }
    ) {
        // The border width is 0 and its colours are transparent, so only the white focus ring
        // marks focus.
        FocusCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            focusedScale = 1.035f,
            pressedScale = 1.05f,
            focusedGlowElevation = 6.dp,
            focusBorderWidth = 0.dp,
            borderColor = Color.Transparent,
            focusedBorderColor = Color.Transparent,
            unfocusedShadowElevation = 0.dp,
            pressedGlowElevation = 0.dp,
            focusedShadowElevation = 18.dp,
            pressedShadowElevation = 10.dp,
            focusRingColor = Color.White.copy(alpha = 0.82f),
            focusRingWidth = 2.dp,
            onFocusChanged = { isFocused ->
                focused = isFocused
                if (isFocused && posterOwnsFocusFrame && bringEntireCardIntoViewOnFocus) {
                    // The card is scrolled into view only when it owns the focus frame and
                    // whole-card reveal is enabled. onFocusSettled is handed to the coroutine
                    // rather than called here.
                    coroutineScope.launch {
                        bringIntoViewRequester.focusSettledBringIntoView(onFocusSettled)
                    }
                } else if (isFocused) {
                    // In every other focused case onFocusSettled runs at once, so callers get it
                    // exactly once per focus gain on either path.
                    onFocusSettled?.invoke()
                }
                if (isFocused) {
                    // onFocused fires on every focus gain, whichever branch handled
                    // onFocusSettled.
                    onFocused?.invoke()
                }
            }
        ) {
            // The children stack in order, each drawn over the last: image, highlight, shading,
            // top sheen, badge, text, then the progress bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio)
                    .clip(shape)
                    .background(backdropColor)
            ) {
                if (imageRequest != null) {
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = title,
                        imageLoader = imageLoader,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = 0.30f),
                                    Color.Transparent
                                ),
                                center = Offset(0.24f, 0.16f),
                                radius = 0.22f
                            )
                        )
                )

                // The bottom shading reaches 50% black, where the title and subtitle sit.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.06f),
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.10f),
                                    Color.Black.copy(alpha = 0.50f)
                                )
                            )
                        )
                )

                // This sheen covers only the top 34% of the poster height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.34f)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.12f),
                                    Color.Transparent
                                )
                            )
                        )
                )

                // A null or blank badge text draws no pill at all.
                if (!badgeText.isNullOrBlank()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 12.dp, top = 12.dp)
                            .background(Color.Black.copy(alpha = 0.16f), RoundedCornerShape(999.dp))
                            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = badgeText,
                            style = TextStyle(
                                color = Color.White.copy(alpha = 0.84f),
                                fontSize = 10.sp
                            ),
                            maxLines = 1
                        )
                    }
                }

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = title,
                        style = TextStyle(
                            color = Color.White.copy(alpha = 0.94f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = (-0.25).sp
                        ),
                        maxLines = titleMaxLines,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A blank subtitle is skipped, so the title alone sits against the bottom
                    // padding.
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            text = subtitle,
                            style = TextStyle(
                                color = Color.White.copy(alpha = 0.62f),
                                fontSize = 11.sp
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The bar appears only while focused and only with some progress, so a clamped 0
                // hides it.
                if (focused && normalizedProgress > 0f) {
                    // The track sits 7–11 dp above the bottom edge. That falls inside the title
                    // column's 14 dp bottom padding, so it does not cover the text.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 11.dp, end = 11.dp, bottom = 7.dp)
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White.copy(alpha = 0.14f))
                    ) {
                        // The fill takes the clamped fraction of the track width. For example,
                        // 0.25 fills a quarter of the track between the 11 dp side insets.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(normalizedProgress)
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color.White.copy(alpha = 0.86f))
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the current query read-only. Any change to the text comes through searchQuery after
 * onVirtualKeyboardRequested.
 */
@Composable
private fun SearchInputCard(
    searchQuery: String,
    isSearchFocused: Boolean,
    controlSurface: Color,
    onSearchFocusChanged: (Boolean) -> Unit,
    onPressUp: (() -> Unit)?,
    onRequestTopBar: (() -> Unit)?,
    onVirtualKeyboardRequested: () -> Unit
) {
    // The icon colour eases over 180 ms between the focused and idle tints.
    val iconColor by animateColorAsState(
        targetValue = if (isSearchFocused) Color.White.copy(alpha = 0.86f) else Color.White.copy(alpha = 0.52f),
        animationSpec = tween(180),
        label = "search_icon_color"
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .leftThirdOnFocus(
                active = isSearchFocused,
                onSettled = { }
            )
            .clip(RoundedCornerShape(999.dp))
            .background(controlSurface.copy(alpha = if (isSearchFocused) 0.96f else 0.88f))
            .border(
                1.dp,
                Color.White.copy(alpha = if (isSearchFocused) 0.18f else 0.10f),
                RoundedCornerShape(999.dp)
            )
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Keys are handled only on KeyDown. The matching KeyUp falls through to the
                    // else branch and is not consumed.
                    when (event.key) {
                        Key.DirectionUp -> {
                            // Up is consumed even when onPressUp is null, so it never reaches the
                            // default focus search.
                            onPressUp?.invoke()
                            true
                        }
                        Key.Back -> {
                            // Back is consumed even without a callback, so it does not propagate
                            // to parent handlers.
                            onRequestTopBar?.invoke()
                            true
                        }
                        Key.Enter, Key.NumPadEnter -> {
                            // Enter and the numpad Enter open the same keyboard path as a click.
                            onVirtualKeyboardRequested()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClickLabel = "搜索"
            ) {
                // Clicks and Enter both end here, so the keyboard request has one entry point.
                onVirtualKeyboardRequested()
            }
            .semantics { contentDescription = "搜索" }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier.size(16.dp)
        )
        // The field is disabled and read-only, and onValueChange drops any input, so the shown
        // text always equals searchQuery.
        BasicTextField(
            value = searchQuery,
            onValueChange = { _ -> },
            readOnly = true,
            enabled = false,
            singleLine = true,
            textStyle = TextStyle(
                color = Color.White,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium
            ),
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .onFocusChanged { onSearchFocusChanged(it.isFocused) },
            cursorBrush = SolidColor(Color.White),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // A blank or whitespace-only query shows the placeholder. innerTextField is
                    // still drawn under it.
                    if (searchQuery.isBlank()) {
                        Text(
                            text = "搜索",
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}
