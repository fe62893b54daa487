package com.talsaro.mosaiccreator

import kotlin.math.roundToInt

data class RGB(val r: Int, val g: Int, val b: Int) {
    /** Weighted squared distance. Green differences weigh most, then blue, then red. */
    fun distance(other: RGB): Int {
        val red = r - other.r
        val green = g - other.g
        val blue = b - other.b
        // Example: (10,0,0) against (0,0,0) gives 200, while the same step in green gives 400.
        return red * red * 2 + green * green * 4 + blue * blue * 3
    }

    /** Relative luminance with the ITU-R BT.709 coefficients. */
    val light: Double
        get() = 0.2126 * r + 0.7152 * g + 0.0722 * b

    /** Index built from the upper four bits of each channel. */
    val bucket: Int
        get() = ((r shr 4) shl 8) or ((g shr 4) shl 4) or (b shr 4)

    /**
     * average divides by the list size, so an empty list throws ArithmeticException.
     */
    companion object {
        /** Integer arithmetic mean of several colors. */
        fun average(values: List<RGB>) = RGB(
            values.sumOf { it.r } / values.size,
            values.sumOf { it.g } / values.size,
            values.sumOf { it.b } / values.size
        )

        /**
         * Damps a channel's deviation from the mean and shifts it toward the target by [strength],
         * clamped to 0..255.
         */
        fun corrected(
            channel: Int,
            mean: Int,
            target: Int,
            strength: Double
        ): Int {
            // At strength 1 only 35% of the local deviation remains. Example: channel 200, mean
            // 100, target 150 gives 100 + 35 + 50 = 185.
            val localAmount = 1.0 - 0.65 * strength
            return (mean + (channel - mean) * localAmount +
                (target - mean) * strength).roundToInt().coerceIn(0, 255)
        }
    }
}
