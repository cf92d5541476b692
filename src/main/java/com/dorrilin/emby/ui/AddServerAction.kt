/*
 * A no-argument callback that takes the navigation controller to the add-server route.
 */
package com.dorrilin.emby.ui

import androidx.navigation.NavHostController

/** 「サーバを追加」→ サーバ追加フォームへ遷移。 */
internal class AddServerAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("servers/add")
    }
}
