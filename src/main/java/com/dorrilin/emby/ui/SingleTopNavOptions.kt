/*
 * A shared navigation-options block that sets launchSingleTop, usable wherever a NavOptionsBuilder
 * lambda is expected.
 */
package com.dorrilin.emby.ui

import androidx.navigation.NavOptionsBuilder

/** launchSingleTop を有効にするナビゲーションオプション。 */
internal object SingleTopNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
    }
}
