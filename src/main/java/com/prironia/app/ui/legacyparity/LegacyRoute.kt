/*
 * Plain value type pairing a route's lookup key with a screen title and a shorter label.
 */
package com.prironia.app.ui.legacyparity

data class LegacyRoute(
    val key: String,
    val title: String,
    val label: String
)
