/*
 * Holds an immutable scale, dx and dy triple with value equality.
 */
package com.nb.hicici

internal data class Star(val scale: Float, val dx: Float, val dy: Float)
