package com.prironia.app.ui.legacyparity

/**
 * One channel on the share screen: the key NativeShareChannels uses and its label.
 */
data class LegacyShareChannelSpec(
    val key: String,
    val label: String
)
