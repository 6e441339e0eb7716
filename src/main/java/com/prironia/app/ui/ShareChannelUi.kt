/*
 * One module-internal share option: key, label and description.
 */
package com.prironia.app.ui

internal data class ShareChannelUi(
    val key: String,
    val label: String,
    val description: String
)
