/*
 * Navigation options that reuse the destination already on top instead of stacking another copy.
 */
package com.dorrilin.emby.ui

import androidx.navigation.NavOptionsBuilder

private object SingleTopNavOptionsC : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.launchSingleTop = true
    }
}
