package com.nb.hicici

import android.content.Context

/** Saves album images to the system gallery. */
internal object SaveGallery {
    /** Saves each image in turn and returns how many were saved; a failure throws, earlier images stay saved. */
    suspend fun saveImages(context: Context, images: List<String>): Int {
        images.forEachIndexed { index, url ->
            // File numbers start at 1.
            AssetActions.saveImage(context, url, AssetActions.fileNameFor(url, index + 1))
        }
        return images.size
    }
}
