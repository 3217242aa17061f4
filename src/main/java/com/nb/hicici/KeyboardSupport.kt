/*
 * Hides the software keyboard and clears focus when the modified container sees a vertical scroll
 * or a tap. A nested-scroll listener and a tap detector both call one shared dismiss helper.
 */
package com.nb.hicici

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Makes a container dismiss the software keyboard (and drop focus) when the user
 * scrolls it vertically or taps on it.
 */
fun Modifier.keyboardDismissable(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The connection is rebuilt only when the focus manager changes.
    val connection = remember(focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Horizontal-only scrolls, where y is 0, leave the keyboard open.
                if (available.y != 0f) dismiss(keyboardController, focusManager)
                // Consuming nothing lets child content still receive the whole scroll delta.
                return Offset.Zero
            }
        }
    }
    nestedScroll(connection).pointerInput(Unit) {
        // Taps that child elements consume first may not reach this detector.
        detectTapGestures(onTap = { dismiss(keyboardController, focusManager) })
    }
}

/**
 * A null keyboard controller skips hiding, but focus is still cleared.
 */
private fun dismiss(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager) {
    keyboardController?.hide()
    focusManager.clearFocus()
}
