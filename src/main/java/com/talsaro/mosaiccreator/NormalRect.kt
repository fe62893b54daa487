package com.talsaro.mosaiccreator

/**
 * A region of a photo as fractions of its width and height.
 */
data class NormalRect(val x: Double, val y: Double, val width: Double, val height: Double)
