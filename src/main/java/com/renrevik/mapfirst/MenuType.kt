/*
 * Menu entries, each holding the string resource id used as its title.
 */
package com.renrevik.mapfirst

enum class MenuType(val title: Int) {
    Map(R.string.map),
    Scan(R.string.scan),
    Microphone(R.string.microphone),
    List(R.string.list),
    Setting(R.string.setting)
}
