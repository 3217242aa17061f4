package com.nb.hicici

import android.content.Context

/** Saves album images to the system gallery. */
internal object SaveGallery {
    /** Saves each image in turn; a failed one does not stop the rest. Returns how many were saved. */
    suspend fun saveImages(context: Context, images: List<String>): Int {
        var saved = 0
        images.forEachIndexed { index, url ->
            // File numbers start at 1.
            if (runCatching { AssetActions.saveImage(context, url, AssetActions.fileNameFor(url, index + 1)) }.isSuccess) saved++
        }
        return saved
    }
}
