/*
 * Click handler for an address card: it stores the card's index in the shared itemIndex, shows a
 * toast, then opens the "detail/$item" route.
 */
package com.renrevik.mapfirst.ui

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController

private class AddressCardClick(
    private val index: Int,
    private val context: Context,
    private val navController: NavHostController,
    private val item: String,
) : () -> Unit {
    override fun invoke() {
        // Later delete and edit actions read itemIndex, so it must be set before navigating.
        itemIndex = index
        Toast.makeText(context, "Clicked  $index item", Toast.LENGTH_SHORT).show()
        navController.navigate("detail/$item")
    }
}
