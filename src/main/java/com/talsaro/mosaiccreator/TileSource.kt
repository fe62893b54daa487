/*
 * Groups a file with its color, pattern values, crop rectangle, pixel pair and fallback bitmap.
 */
package com.talsaro.mosaiccreator

import android.graphics.Bitmap
import java.io.File

data class TileSource(
    val file: File,
    val color: RGB,
    val pattern: List<Double>,
    val crop: NormalRect,
    val pixels: Pair<Int, Int>,
    val fallback: Bitmap
)
