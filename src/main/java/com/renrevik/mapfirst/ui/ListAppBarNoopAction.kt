/*
 * Callback that performs no action when it is invoked.
 */
package com.renrevik.mapfirst.ui

private object ListAppBarNoopAction : () -> Unit {
    override fun invoke() {}
}
