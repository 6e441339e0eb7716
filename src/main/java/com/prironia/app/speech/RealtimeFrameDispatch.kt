/*
 * Results of polling the frame queue: audio, end of input, or nothing yet.
 */
package com.prironia.app.speech

sealed interface RealtimeFrameDispatch {
    data class Audio(val bytes: ByteArray) : RealtimeFrameDispatch
    data object End : RealtimeFrameDispatch
    data object Wait : RealtimeFrameDispatch
}
