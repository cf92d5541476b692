/*
 * Binds one person to a click callback so a no-argument action reports that person.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemPerson

internal class PersonClickAction(
    private val onPersonClick: (BaseItemPerson) -> Unit,
    private val person: BaseItemPerson,
) : () -> Unit {
    override fun invoke() {
        onPersonClick(person)
    }
}
