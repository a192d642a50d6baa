/*
 * Each call returns a new, empty mutable list of strings.
 */
package com.renrevik.mapfirst.ui

object ScanSpeechAddressList : () -> MutableList<String> {
    override fun invoke(): MutableList<String> {
        return mutableListOf()
    }
}
