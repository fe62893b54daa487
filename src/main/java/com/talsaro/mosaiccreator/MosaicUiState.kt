/*
 * Immutable snapshot of the mosaic screen, with getters recomputed from its fields on each read.
 */
package com.talsaro.mosaiccreator

import android.graphics.Bitmap

data class MosaicUiState(
    val title: String = "Mosaic Creator",
    val main: Bitmap? = null,
    val tileCount: Int = 0,
    val settings: MosaicSettings = MosaicSettings(),
    val speed: Int = 5,
    val plan: MosaicPlan? = null,
    val opened: OpenedMosaic? = null,
    val openedPreview: Bitmap? = null,
    val working: Boolean = false,
    val paused: Boolean = false,
    val busy: Boolean = false,
    val exporting: Boolean = false,
    val progress: Double = 0.0,
    val placed: Int = 0,
    val elapsed: Double = 0.0,
    val status: String = "Choose a main image and tile photos.",
    val error: String? = null,
) {
    val canCreate get() = main != null && tileCount > 0 && !working && !busy
    /**
     * && binds tighter than ||, so an opened mosaic yields true even while working. A plan counts
     * only once work has stopped with progress at least 1.0.
     */
    val hasResult get() = plan != null && (!working && progress >= 1.0) || opened != null
    val awake get() = (working && !paused) || exporting
}
