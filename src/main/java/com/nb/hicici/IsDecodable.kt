/*
 * Checks whether the bytes hold a decodable image by reading only the header bounds, so no pixels
 * are allocated.
 */
package com.nb.hicici

import android.graphics.BitmapFactory

internal fun isDecodable(data: ByteArray): Boolean {
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(data, 0, data.size, opts)
    return opts.outWidth > 0 && opts.outHeight > 0
}
