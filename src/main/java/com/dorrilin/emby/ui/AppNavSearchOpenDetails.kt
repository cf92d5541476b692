/*
 * Navigates to the details route for the item id it is given, as a String callback.
 */
package com.dorrilin.emby.ui

import androidx.navigation.NavHostController

internal class AppNavSearchOpenDetails(private val navController: NavHostController) : (String) -> Unit {
    override fun invoke(id: String) {
        navController.navigate("details/$id")
    }
}
