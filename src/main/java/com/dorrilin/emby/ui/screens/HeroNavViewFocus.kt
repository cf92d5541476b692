/*
 * Focus callback for a hero nav item. When the item gains focus, it schedules selection of
 * viewIndex through scheduleNavSelect and reports NAV with the view's id as the hero focus target.
 * navSelectJobRef, navSelectScope and uiProfile are handed unchanged to scheduleNavSelect.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.ui.focus.FocusState
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.ui.tv.TvUiProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class HeroNavViewFocus(
    private val viewIndex: Int,
    private val onHeroFocusTargetChange: (HomeHeroFocusTarget, String?) -> Unit,
    private val view: BaseItemDto,
    private val onSelectView: (Int, Boolean) -> Unit,
    private val navSelectJobRef: Array<Job?>,
    private val navSelectScope: CoroutineScope,
    private val uiProfile: TvUiProfile
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus does nothing here; selection is scheduled only when focus is gained.
        if (state.hasFocus) {
            scheduleNavSelect(onSelectView, navSelectJobRef, navSelectScope, uiProfile, viewIndex, true)
            onHeroFocusTargetChange(HomeHeroFocusTarget.NAV, view.id)
        }
    }
}
