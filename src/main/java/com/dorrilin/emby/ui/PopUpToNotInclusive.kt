/*
 * Pop-up-to configuration that leaves the destination route itself on the back stack.
 */
package com.dorrilin.emby.ui

import androidx.navigation.PopUpToBuilder

internal object PopUpToNotInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = false
    }
}
