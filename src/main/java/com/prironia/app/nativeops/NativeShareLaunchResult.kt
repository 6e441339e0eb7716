/*
 * Tells the caller whether launchChannel opened the chooser or copied to the clipboard.
 */
package com.prironia.app.nativeops

enum class NativeShareLaunchResult { SHARED, COPIED }
