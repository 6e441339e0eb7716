/*
 * Buffers outgoing audio frames up to a fixed count and lets a sender poll them in order, then
 * learn once that input has ended. Every method synchronizes on the queue, so producer and sender
 * threads can share it, and reset reopens it for reuse.
 */
package com.prironia.app.speech

import java.util.ArrayDeque

class RealtimeFrameDispatchQueue(
    private val maxFrames: Int
) {
    private val frames = ArrayDeque<ByteArray>()
    private var inputFinished = false
    private var endDispatched = false

    @Synchronized
    fun enqueue(frame: ByteArray): Boolean {
        // Returns false after finish or when full, so a maxFrames of zero or less rejects every
        // frame.
        if (inputFinished || frames.size >= maxFrames) return false
        frames.addLast(frame)
        return true
    }

    @Synchronized
    fun markInputFinished() {
        inputFinished = true
    }

    // Drains queued audio first, then emits End once after input is finished.
    @Synchronized
    fun next(): RealtimeFrameDispatch {
        frames.pollFirst()?.let { return RealtimeFrameDispatch.Audio(it) }
        // Frames queued before markInputFinished still go out before End, and after End every poll
        // returns Wait.
        if (inputFinished && !endDispatched) {
            endDispatched = true
            return RealtimeFrameDispatch.End
        }
        return RealtimeFrameDispatch.Wait
    }

    @Synchronized
    fun reset() {
        frames.clear()
        inputFinished = false
        endDispatched = false
    }
}
