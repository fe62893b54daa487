/*
 * Bundles three files with mosaic settings, a speed value, width and height.
 */
package com.talsaro.mosaiccreator

import java.io.File

data class OpenedMosaic(
    val file: File,
    val main: File,
    val mosaic: File,
    val settings: MosaicSettings,
    val speed: Int,
    val width: Int,
    val height: Int
)
