/*
 * Pops Settings off the back stack when called as a no-argument callback.
 */
package com.dorrilin.emby.ui

import androidx.navigation.NavHostController

internal class AppNavSettingsBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
