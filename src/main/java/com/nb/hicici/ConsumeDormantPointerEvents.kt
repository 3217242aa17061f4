package com.nb.hicici

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallows every pointer event so nothing underneath receives input.
suspend fun AwaitPointerEventScope.consumeDormantPointerEvents() {
    // Never returns normally; it ends only when the surrounding pointer input coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change ->
            change.consume()
        }
    }
}
