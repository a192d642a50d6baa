/*
 * Package-level mutable values, each starting at empty, false or zero.
 */
package com.renrevik.mapfirst.ui

var saveFileError = ""
var savefile = false
var leftCount: Int = 0
var deliveredCount: Int = 0
var myLatitude: Double = 0.0
var myLongitude: Double = 0.0
