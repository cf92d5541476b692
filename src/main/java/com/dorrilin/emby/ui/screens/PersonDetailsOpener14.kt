/*
 * Opens a person's details, silently skipping people whose id is null, empty or whitespace-only.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemPerson

internal class PersonDetailsOpener14(
    private val onOpenDetails: (String) -> Unit
) : (BaseItemPerson) -> Unit {
    override fun invoke(person: BaseItemPerson) {
        person.id?.takeIf { it.isNotBlank() }?.let(onOpenDetails)
    }
}
