/*
 * Click handler that opens details for the item captured at construction by passing its id to
 * onOpenDetails.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal class HeroDetailsOpen(private val onOpenDetails: (String) -> Unit, private val current: BaseItemDto) :
    () -> Unit {
    override fun invoke() {
        onOpenDetails(current.id)
    }
}
