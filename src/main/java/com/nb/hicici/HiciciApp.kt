/*
 * Supplies the image loader that Coil requests from the Application through ImageLoaderFactory,
 * with animated-image decoding and a memory cache capped at 15% of available memory.
 */
package com.nb.hicici

import android.app.Application
import android.os.Build
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.memory.MemoryCache

class HiciciApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components {
            // ImageDecoderDecoder needs API 28 (P), so older devices use GifDecoder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(ImageDecoderDecoder.Factory())
            } else {
                add(GifDecoder.Factory())
            }
        }
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
        .build()
}
