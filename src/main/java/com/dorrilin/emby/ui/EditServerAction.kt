/*
 * Takes a server id and navigates to the edit route with that id in its path.
 */
package com.dorrilin.emby.ui

import androidx.navigation.NavHostController

/** サーバの「編集」→ 編集フォームへ遷移。 */
internal class EditServerAction(
    private val nav: NavHostController,
) : (String) -> Unit {
    override fun invoke(id: String) {
        nav.navigate("servers/edit/$id")
    }
}
