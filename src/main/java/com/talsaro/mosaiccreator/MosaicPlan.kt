package com.talsaro.mosaiccreator

import android.graphics.Rect
import java.io.File
import kotlin.math.roundToInt

/**
 * A matched mosaic: the main photo, its pixel size, the settings, and one choice per tile in
 * row-major order.
 */
data class MosaicPlan(
    val main: File,
    val mainPixels: Pair<Int, Int>,
    val settings: MosaicSettings,
    val rows: Int,
    val sources: List<TileSource>,
    val choices: List<TileChoice>
) {
    /** Rendered size at 300 px per inch: the long side is the print size, the other follows the main photo. */
    val dimensions: Pair<Int, Int>
        get() {
            val long = settings.inches * 300
            val (width, height) = mainPixels
            return if (width >= height) long to maxOf(1, (long.toDouble() * height / width).roundToInt())
            else maxOf(1, (long.toDouble() * width / height).roundToInt()) to long
        }

    /** The tile's rectangle in a rendering of [width] x [height]; neighbours share their edges. */
    fun rect(index: Int, width: Int, height: Int): Rect {
        val column = index % settings.columns
        val row = index / settings.columns
        return Rect(column * width / settings.columns, row * height / rows,
            (column + 1) * width / settings.columns, (row + 1) * height / rows)
    }
}
