/*
 * Pairs an integer source index with an RGB color value.
 */
package com.talsaro.mosaiccreator

data class TileChoice(val source: Int, val color: RGB)
