/*
 * Holds mosaic project options with defaults. validate throws IllegalArgumentException with one
 * shared message when any numeric option falls outside its allowed range or list.
 */
package com.talsaro.mosaiccreator

data class MosaicSettings(
    val columns: Int = 60,
    val clarity: Int = 80,
    val inches: Int = 12,
    val maxUses: Int = 0,
    val repeatGap: Int = 0,
    val faceCropping: Boolean = true,
) {
    /**
     * faceCropping is not checked, and every default value passes.
     */
    fun validate() {
        require(columns in 30..100) { "Unsupported project settings." }
        require(clarity in 0..100) { "Unsupported project settings." }
        require(inches in listOf(8, 12, 18, 24)) { "Unsupported project settings." }
        require(maxUses in listOf(0, 5, 10, 25, 50, 100)) { "Unsupported project settings." }
        require(repeatGap in 0..3) { "Unsupported project settings." }
    }
}
