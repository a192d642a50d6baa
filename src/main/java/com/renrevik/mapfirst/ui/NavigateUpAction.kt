/*
 * Action that pops the navigation back stack by one destination.
 */
package com.renrevik.mapfirst.ui

import androidx.navigation.NavHostController

private class NavigateUpAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }
}
