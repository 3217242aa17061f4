package com.nb.hicici

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

private fun swipeOffset(state: MutableState<Float>): Float = state.value
private fun setSwipeOffset(state: MutableState<Float>, value: Float) { state.value = value }

/** One raw swipe gesture on a row: wait for a horizontal touch slop, then drag to follow the
 *  finger, and — on release — snap open if dragged past half of [maxOffset], otherwise close back.
 *  Horizontal drags are consumed as they happen. */
suspend fun AwaitPointerEventScope.detectSwipe(maxOffset: Float, offset: MutableState<Float>) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var dragged = 0f
    // A null result, from cancellation or the finger lifting before slop, ends the gesture with
    // the offset unchanged.
    val slop = awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
        // Consume a leftward slop, or any slop while the row is already open; a rightward
        // slop on a closed row is left unconsumed.
        if (over < 0f || swipeOffset(offset) < 0f) change.consume()
        dragged = over
    } ?: return
    // A rightward drag on a closed row is left to other handlers. The row never moves past 0.
    if (swipeOffset(offset) >= 0f && dragged > 0f) return
    setSwipeOffset(offset, (swipeOffset(offset) + dragged).coerceIn(-maxOffset, 0f))
    horizontalDrag(slop.id) { change ->
        setSwipeOffset(offset, (swipeOffset(offset) + change.positionChange().x).coerceIn(-maxOffset, 0f))
        change.consume()
    }
    val final = swipeOffset(offset)
    // Offset stays within -maxOffset to 0. With maxOffset 200, a release at -120 snaps to -200 and
    // a release at -80 snaps to 0.
    setSwipeOffset(offset, if (final < -maxOffset / 2) -maxOffset else 0f)
}
