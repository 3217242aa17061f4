package com.nb.hicici

import android.content.Context
import android.net.Uri

/**
 * Null when no stream opens or reading throws.
 */
internal fun loadPickedBytes(context: Context, picked: Uri): ByteArray? = runCatching {
    context.contentResolver.openInputStream(picked)?.use { it.readBytes() }
}.getOrNull()

/** The picked image's bytes, or null when they cannot be read or decoded as an image. */
internal fun readImageBytes(context: Context, uri: Uri): ByteArray? =
    loadPickedBytes(context, uri)?.takeIf { isDecodable(it) }
