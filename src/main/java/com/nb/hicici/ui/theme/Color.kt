/*
 * Declares the app's colors as fully opaque ARGB Compose constants: two three-color sets suffixed
 * 80 and 40, four accent colors, and a larger Mm-prefixed palette of background, surface, text,
 * outline, error and accent tones.
 */
package com.nb.hicici.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/**
 * LightColorScheme in Theme.kt takes its primary, secondary and tertiary colors from this set.
 */
val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

val Cobalt = Color(0xFF4240E5)
/**
 * Lavender has the same value as MmPrimaryContainer and MmShadow, but they are separate constants,
 * so editing one leaves the others unchanged.
 */
val Lavender = Color(0xFF9D8DFF)
val Yellow = Color(0xFFFFF133)
val Pink = Color(0xFFFF5D9E)

// Material 3 tonal palette.
val MmBackground = Color(0xFFFAF5FF)

val MmSurfaceContainer = Color(0xFFF0ECFB)

val MmSurfaceContainerLow = Color(0xFFF6F2FF)

val MmOnSurface = Color(0xFF4A4563)

val MmOnSurfaceVariant = Color(0xFF888399)

val MmOutline = Color(0xFF787584)

val MmError = Color(0xFFBA1A1A)

val MmPrimary = Color(0xFF5E4DBB)

val MmPrimaryDeep = Color(0xFF4A3A99)

val MmSecondaryContainer = Color(0xFFFEB7DF)

val MmTertiaryContainer = Color(0xFF38AE9E)

val MmPrimaryBright = Color(0xFF8B79FB)

val MmPrimaryContainer = Color(0xFF9D8DFF)

val MmOnPrimaryContainer = Color(0xFF321B8E)

val MmPrimarySoft = Color(0xFFF4EFFF)

val MmSky = Color(0xFF46B3E6)

val MmSkySoft = Color(0xFFEEFAFF)

val MmRose = Color(0xFFF686C5)

val MmRoseSoft = Color(0xFFFFF2F9)

val MmAmber = Color(0xFFFFB74D)

val MmAmberSoft = Color(0xFFFFF8E1)

val MmShadow = Color(0xFF9D8DFF)

val MmOnSecondaryContainer = Color(0xFF7B4466)

val MmOnTertiaryContainer = Color(0xFF003C35)

val MmOutlineVariant = Color(0xFFC9C4D5)

val MmSurfaceVariant = Color(0xFFE4E0EF)

val MmSurfaceContainerHigh = Color(0xFFEAE6F5)

val MmErrorContainer = Color(0xFFFFDAD6)

val MmPrimaryFixedDim = Color(0xFFC8BFFF)
