/*
 * Wraps one reminder occurrence in a row that can be tapped or dragged sideways. While a finger
 * moves, each horizontal step is added to a shared drag offset. That offset shifts the content and
 * recomposes the background, whose colour and label come from ReminderSwipeClassifier applied to
 * the offset and the measured width. When the finger lifts, the same classifier picks the action
 * from the final offset, the matching callback receives the occurrence id, and the offset returns
 * to 0. Taps are handled separately by the clickable modifier.
 */
package com.prironia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun ReminderSwipeSurface(
    occurrenceId: Long,
    modifier: Modifier = Modifier,
    onTap: (Long) -> Unit,
    onSwipeLeft: (Long) -> Unit,
    onSwipeRight: (Long) -> Unit,
    content: @Composable () -> Unit,
) {
    // Keyed on occurrenceId so a reused slot showing a different occurrence starts with a fresh
    // width and offset, not the previous row's drag.
    val widthState = remember(occurrenceId) { mutableFloatStateOf(0f) }
    val dragOffsetState = remember(occurrenceId) { mutableFloatStateOf(0f) }

    // Reading the offset during composition means every drag step recomposes and reclassifies, so
    // the hint colour and text update live.
    val dragOffset = dragOffsetState.floatValue
    // The measured width sets the threshold, so it is 0 until the first layout.
    val action = ReminderSwipeClassifier.classify(
        deltaPx = dragOffset,
        widthPx = widthState.floatValue,
    )
    val showHint = action != ReminderSwipeAction.TAP
    val hintColor = when (action) {
        ReminderSwipeAction.EDIT -> Color(0xFFFFF3E0)
        ReminderSwipeAction.COMPLETE -> Color(0xFFEAF7EE)
        ReminderSwipeAction.TAP -> MaterialTheme.colorScheme.surface
    }
    val hintText = when (action) {
        ReminderSwipeAction.EDIT -> "修改"
        ReminderSwipeAction.COMPLETE -> "完成"
        ReminderSwipeAction.TAP -> ""
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(hintColor)
            .onSizeChanged { widthState.floatValue = it.width.toFloat() },
    ) {
        // The label sits on the side the dragged content uncovers: the end side for EDIT and the
        // start side for COMPLETE.
        if (showHint) {
            Text(
                text = hintText,
                modifier = Modifier
                    .align(
                        if (action == ReminderSwipeAction.EDIT) {
                            Alignment.CenterEnd
                        } else {
                            Alignment.CenterStart
                        },
                    )
                    .padding(horizontal = 18.dp),
                color = if (action == ReminderSwipeAction.EDIT) {
                    Color(0xFFE07B00)
                } else {
                    Color(0xFF2E8B57)
                },
                style = MaterialTheme.typography.labelLarge,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(dragOffsetState.floatValue.roundToInt(), 0) }
                .semantics { }
                .clickable(onClickLabel = "执行提醒") { onTap(occurrenceId) }
                .pointerInput(occurrenceId, widthState.floatValue) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the drag start even if another modifier
                        // has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Each gesture starts again from 0, so the offset is measured from where
                        // this finger went down.
                        var offset = 0f
                        horizontalDrag(down.id) { change ->
                            offset += change.positionChange().x
                            dragOffsetState.floatValue = offset
                            // Consuming each move stops parents that check consumption, such as
                            // scrollable containers, from also acting on the same drag.
                            change.consume()
                        }
                        // The swipe direction decides the action once the finger is lifted
                        when (ReminderSwipeClassifier.classify(
                            deltaPx = offset,
                            widthPx = widthState.floatValue,
                        )) {
                            ReminderSwipeAction.EDIT -> onSwipeLeft(occurrenceId)
                            ReminderSwipeAction.COMPLETE -> onSwipeRight(occurrenceId)
                            // A release classified as TAP fires nothing here, because plain taps
                            // reach onTap through clickable.
                            ReminderSwipeAction.TAP -> Unit
                        }
                        // This runs after the callback, and also when horizontalDrag ends early
                        // without a normal lift, so the content snaps back to its resting place.
                        dragOffsetState.floatValue = 0f
                    }
                },
        ) {
            content()
        }
    }
}
