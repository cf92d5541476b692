/*
 * Opens the details for a clicked person by id, and does nothing when the id is null or blank.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemPerson

internal class PersonClickHandler(
    private val onOpenDetails: (String) -> Unit,
) : (BaseItemPerson) -> Unit {
    override fun invoke(person: BaseItemPerson) {
        person.id?.takeIf { it.isNotBlank() }?.let(onOpenDetails)
    }
}
