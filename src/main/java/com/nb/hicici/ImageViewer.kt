/*
 * Shows a list of image URLs in a full-screen black dialog, one image per horizontally swiped
 * page, starting at the page the caller gives. Closing is entirely up to the caller: the dialog's
 * dismiss request, the back gesture and a tap on the black surface all call the same onDismiss.
 */
package com.nb.hicici

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Full-screen viewer over [urls], opened at [startIndex]; swipe between images, back or a tap closes it. */
@Composable
fun ImageViewer(urls: List<String>, startIndex: Int, onDismiss: () -> Unit) {
    // Setting usePlatformDefaultWidth to false lifts the dialog's default width limit, so the
    // black Box can cover the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BackHandler(onBack = onDismiss)
        // The page count comes from urls.size, so an empty list gives a pager with no pages.
        // initialPage is used only when the state is first created, so a later change to
        // startIndex does not move the pager.
        val pager = rememberPagerState(initialPage = startIndex) { urls.size }
        // The click has no indication, so tapping the background closes the viewer without a
        // ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        ) {
            // Each page uses ContentScale.Fit, which keeps the whole image visible with black
            // around it.
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                RemoteImage(url = urls[page], modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    }
}
