/*
 * Renders the main play button of the detail hero row. Its label comes from
 * buildSeriesPrimaryActionLabel, using the item, the resolved play target and the resume position.
 * Pressing Down moves focus to the active tab, and gaining focus stores "play" in lastHeroAnchor.
 * A click starts playback of primaryPlayTarget rather than of item itself.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.dorrilin.emby.emby.BaseItemDto

internal class PrimaryActionContent(
    private val item: BaseItemDto,
    private val primaryPlayTarget: BaseItemDto?,
    private val primaryResumeTicks: Long,
    private val primaryFocus: FocusRequester,
    private val lastHeroAnchor: MutableState<String>,
    private val tabsFocus: List<FocusRequester>,
    private val activeTabIndex: MutableState<Int>,
    private val onPlay: (String, String?, Long?) -> Unit,
    private val selectedVersion: MovieVersionModel?
) : @Composable () -> Unit {

    /**
     * Metoda određuje sadržaj na ekranu na osnovu parametara komponente.
     */
    @Composable
    override fun invoke() {
        val label = buildSeriesPrimaryActionLabel(
            item = item,
            primaryTarget = primaryPlayTarget,
            primaryResumeTicks = primaryResumeTicks
        )
        DetailActionButton(
            label = label,
            icon = Icons.Filled.PlayArrow,
            primary = true,
            modifier = Modifier
                .focusRequester(primaryFocus)
                .onPreviewKeyEvent {
                    // Keys are handled the same way as on the info button: key-up events and other
                    // keys return false, so they still propagate.
                    if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                        requestActiveTabFocus(tabsFocus, activeTabIndex)
                    } else false
                }
                .onFocusChanged {
                    if (it.hasFocus) {
                        lastHeroAnchor.value = "play"
                    }
                },
            onClick = {
                primaryPlayTarget?.let { 
                    // Nothing plays when primaryPlayTarget is null. The media source id is sent
                    // only when item's type is exactly "Episode". For any other type, such as
                    // "Movie", the second argument is null even when selectedVersion is set.
                    // primaryResumeTicks is always passed.
                    onPlay(it.id, if (item.type == "Episode") selectedVersion?.source?.id else null, primaryResumeTicks) 
                }
            }
        )
    }
}
