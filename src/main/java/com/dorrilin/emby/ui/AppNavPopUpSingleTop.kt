/*
 * Navigation options that pop back to the target route, keeping it, and then launch single-top.
 */
package com.dorrilin.emby.ui

import androidx.navigation.NavOptionsBuilder

internal class AppNavPopUpSingleTop(private val target: String) : (NavOptionsBuilder) -> Unit {
    override fun invoke(nav: NavOptionsBuilder) {
        nav.popUpTo(target, PopUpToNotInclusive)
        nav.launchSingleTop = true
    }
}
