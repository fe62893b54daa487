/*
 * Turns a main photo and a set of tile photos into a mosaic plan. `make` decodes the main image at
 * most 1000 px on its longer side and derives a grid of rows from the column count. It then
 * analyzes each tile photo: decode, crop to the cell's aspect ratio (optionally centered on
 * faces), and record its average color and 3x3 light pattern. Finally it walks the grid in
 * row-major order and picks one source per cell by score. The `uses` and `selected` arrays carry
 * reuse counts and earlier choices from cell to cell. Progress runs from 0 to 0.45 during analysis
 * and stays at 0.45 with a percentage while matching.
 */
package com.talsaro.mosaiccreator

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object MosaicEngine {
    /**
     * Returns a new opaque ARGB_8888 bitmap that the caller owns. It is scaled so the longer side
     * is at most maxSize, e.g. 4000x3000 with maxSize 1000 gives scale 0.25 and 1000x750.
     */
    fun decode(file: File, maxSize: Int): Bitmap {
        val decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
            // Refuse images whose dimensions would need an unsafe amount of memory.
            require(
                info.size.width in 1..40_000 &&
                    info.size.height in 1..40_000 &&
                    info.size.width.toLong() * info.size.height <= 100_000_000L
            ) { "This photo is too large to open safely." }
            // Capped at 1.0, so smaller images are never enlarged.
            val scale = minOf(1.0, maxSize.toDouble() / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize(
                maxOf(1, (info.size.width * scale).roundToInt()),
                maxOf(1, (info.size.height * scale).roundToInt())
            )
            // Software allocation keeps the pixels drawable onto the software Canvas below and
            // readable later with getPixel.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // Flatten onto white so transparent areas become opaque.
        val opaque = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888)
        Canvas(opaque).apply {
            drawColor(Color.WHITE)
            drawBitmap(decoded, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        // Only the intermediate bitmap is freed; the flattened copy is returned.
        decoded.recycle()
        return opaque
    }

    /**
     * The region is in fractions of the image and is stretched to width x height. For example, x
     * 0.25 and width 0.5 on a 200 px image gives source columns 50 to 150. The coercions keep the
     * source rect at least one pixel wide and high, even for a zero-sized region.
     */
    fun crop(image: Bitmap, region: NormalRect, width: Int, height: Int): Bitmap {
        val left = (region.x * image.width).roundToInt().coerceIn(0, image.width - 1)
        val top = (region.y * image.height).roundToInt().coerceIn(0, image.height - 1)
        val right = ((region.x + region.width) * image.width).roundToInt().coerceIn(left + 1, image.width)
        val bottom = ((region.y + region.height) * image.height).roundToInt().coerceIn(top + 1, image.height)
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(result).apply {
            drawColor(Color.WHITE)
            drawBitmap(
                image,
                Rect(left, top, right, bottom),
                Rect(0, 0, width, height),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
        }
        return result
    }

    /**
     * Reads only the header bounds, so no pixel memory is allocated. The result is the size as
     * displayed after EXIF rotation.
     */
    fun sourcePixels(file: File): Pair<Int, Int> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // If EXIF cannot be read, orientation 1 is assumed and width and height stay as stored.
        val orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
        }.getOrDefault(1)
        // EXIF orientations 5 to 8 swap width and height.
        val rotated = orientation in 5..8
        return if (rotated) bounds.outHeight to bounds.outWidth else bounds.outWidth to bounds.outHeight
    }

    /**
     * Returns width*height colors in row-major order; with width 3, index 4 is pixel (1,1).
     */
    fun samples(image: Bitmap, width: Int = 3, height: Int = 3): List<RGB> {
        val resized = Bitmap.createScaledBitmap(image, width, height, true)
        return buildList(width * height) {
            repeat(width * height) { index ->
                val pixel = resized.getPixel(index % width, index / width)
                add(RGB(Color.red(pixel), Color.green(pixel), Color.blue(pixel)))
            }
        }.also { if (resized !== image) resized.recycle() }
    }

    /**
     * Runs on the Default dispatcher and checks for cancellation per file and per cell. It throws
     * IllegalArgumentException with a user-facing message when the inputs cannot produce a plan.
     */
    suspend fun make(
        mainFile: File,
        files: List<File>,
        settings: MosaicSettings,
        progress: (Double, String) -> Unit
    ): MosaicPlan = withContext(Dispatchers.Default) {
        settings.validate()
        require(files.isNotEmpty()) { "Choose some tile photos first." }

        val mainBitmap = decode(mainFile, 1_000)
        // Keeps the main image's aspect ratio, e.g. 1000x750 with 40 columns gives 0.75*40 = 30
        // rows, with at least one row.
        val rows = maxOf(1, ((mainBitmap.height.toDouble() / mainBitmap.width) * settings.columns).roundToInt())
        // Bounds the grid size and with it the matching loop and target sample list.
        require(settings.columns * rows <= 20_000) {
            "This image is too tall for this detail level. Use fewer columns."
        }
        // Width-to-height ratio of one grid cell, e.g. 25x25 px cells give 1.0.
        val regionRatio =
            (mainBitmap.width.toDouble() / settings.columns) / (mainBitmap.height.toDouble() / rows)

        // Created only when face cropping is on; the finally block closes it even if analysis
        // fails or is cancelled.
        val detector =
            if (settings.faceCropping) {
                FaceDetection.getClient(
                    FaceDetectorOptions.Builder().setPerformanceMode(
                        FaceDetectorOptions.PERFORMANCE_MODE_FAST
                    ).build()
                )
            } else null

        val sources =
            try {
                buildList {
                    files.forEachIndexed { index, file ->
                        ensureActive()
                        // Unreadable photos are skipped.
                        runCatching {
                            val bitmap = decode(file, 512)
                            try {
                                // The largest crop with the cell's aspect ratio, as a fraction of
                                // each side. A 512x384 photo with ratio 1.0 gives width 384/512 =
                                // 0.75 and height 1.0.
                                val width = minOf(bitmap.width.toDouble(), bitmap.height * regionRatio) /
                                    bitmap.width
                                val height = minOf(
                                    bitmap.height.toDouble(),
                                    bitmap.width / regionRatio
                                ) / bitmap.height
                                var centerX = 0.5
                                var centerY = 0.5
                                detector?.let {
                                    // A failed detection counts as no faces, leaving the crop
                                    // centered.
                                    val faces = runCatching {
                                        Tasks.await(it.process(InputImage.fromBitmap(bitmap, 0)))
                                    }.getOrDefault(emptyList())
                                    // Center the crop on the union of all detected faces.
                                    if (faces.isNotEmpty()) {
                                        val box = Rect(faces.first().boundingBox)
                                        faces.drop(1).forEach { box.union(it.boundingBox) }
                                        centerX = box.exactCenterX().toDouble() / bitmap.width
                                        centerY = box.exactCenterY().toDouble() / bitmap.height
                                    }
                                }
                                // Because width and height never exceed 1, the coerce ranges are
                                // valid and the region stays inside the photo.
                                val region =
                                    NormalRect(
                                        (centerX - width / 2).coerceIn(0.0, 1.0 - width),
                                        (centerY - height / 2).coerceIn(0.0, 1.0 - height),
                                        width,
                                        height
                                    )
                                // The 48x48 thumbnail is kept in the TileSource and is not
                                // recycled here.
                                val thumb = crop(bitmap, region, 48, 48)
                                val pixels = samples(thumb)
                                val average = RGB.average(pixels)
                                add(
                                    TileSource(
                                        file,
                                        average,
                                        pixels.map { it.light - average.light },
                                        region,
                                        sourcePixels(file),
                                        thumb
                                    )
                                )
                            } finally {
                                bitmap.recycle()
                            }
                        }
                        // Skipped files still advance progress, which reaches 0.45 after the last
                        // file.
                        progress(0.45 * (index + 1) / files.size, "Analyzing photo ${index + 1} of ${files.size}")
                    }
                }
            } finally {
                detector?.close()
            }

        require(sources.isNotEmpty()) { "None of these files could be read as photos." }
        // A maxUses of 0 means unlimited. Otherwise, e.g. 50 sources with maxUses 2 can fill at
        // most 100 cells.
        require(settings.maxUses == 0 || sources.size * settings.maxUses >= settings.columns * rows) {
            "Not enough photos for this reuse limit. Add photos or increase Photo reuse."
        }

        // Three samples per cell in each direction, stored row-major across the whole image.
        val targets = samples(mainBitmap, settings.columns * 3, rows * 3)
        val mainPixelSize = sourcePixels(mainFile)
        // The main bitmap is no longer needed once sampled; only its file size is kept.
        mainBitmap.recycle()

        val uses = IntArray(sources.size)
        val selected = IntArray(settings.columns * rows) { -1 }
        val tiles = mutableListOf<TileChoice>()
        val candidates = mutableMapOf<Int, List<Int>>()
        // Clarity 0 gives 1.0 and clarity 100 gives 0.35, shrinking the source patterns before
        // comparison.
        val patternScale = 1 - settings.clarity / 100.0 * 0.65

        for (row in 0 until rows) {
            for (column in 0 until settings.columns) {
                ensureActive()
                // The 3x3 block of target samples covered by this tile.
                val region =
                    List(9) { item ->
                        val x = column * 3 + item % 3
                        val y = row * 3 + item / 3
                        // For column 2, row 1 and item 5: x = 6+2 = 8 and y = 3+1 = 4, read at
                        // 4*columns*3 + 8.
                        targets[y * settings.columns * 3 + x]
                    }
                val target = RGB.average(region)
                val pattern = region.map { it.light - target.light }
                // Cached per bucket, so cells sharing a bucket reuse the 32 closest sources by
                // average color. This list ignores reuse limits; those are applied in the filter
                // below.
                val shortlist =
                    candidates.getOrPut(target.bucket) {
                        sources.indices
                            .sortedBy { sources[it].color.distance(target) }
                            .take(32)
                    }
                // Sources already placed within the repeat gap may not be used here.
                val recent = buildSet {
                    if (settings.repeatGap > 0) {
                        // The window covers rows from repeatGap above down to the current row, and
                        // columns repeatGap either side. Cells not yet filled hold -1 and are
                        // skipped.
                        for (y in maxOf(0, row - settings.repeatGap)..row) {
                            for (x in maxOf(0, column - settings.repeatGap)..minOf(settings.columns - 1, column + settings.repeatGap)) {
                                selected[y * settings.columns + x].takeIf { it >= 0 }?.let(::add)
                            }
                        }
                    }
                }
                val eligible =
                    shortlist.filter {
                        (settings.maxUses == 0 || uses[it] < settings.maxUses) && it !in recent
                    }.ifEmpty {
                        sources.indices
                            .filter { (settings.maxUses == 0 || uses[it] < settings.maxUses) && it !in recent }
                            .sortedBy { sources[it].color.distance(target) }
                            .take(32)
                    }
                require(eligible.isNotEmpty()) { "Repeat spacing is too strict for these photos. Add more photos or reduce spacing." }

                // Lower is better: color and light-pattern error plus reuse and adjacency penalties.
                fun score(index: Int): Double {
                    // Color distance is scaled down by 9 to match the per-sample averaged pattern
                    // error.
                    val colorError = target.distance(sources[index].color) / 9.0
                    val patternError = pattern.mapIndexed { item, value ->
                        val d = value - sources[index].pattern[item] * patternScale
                        d * d
                    }.sum() / 9
                    // Reuse penalty grows 30 per use and stops at 8 uses, i.e. at most 240.
                    val reusePenalty = minOf(uses[index], 8) * 30.0
                    // Placing the same source directly left or above adds 1500 each, which matters
                    // even when repeatGap is 0.
                    val neighborPenalty =
                        (if (column > 0 && selected[row * settings.columns + column - 1] == index) 1_500.0 else 0.0) +
                            (if (row > 0 && selected[(row - 1) * settings.columns + column] == index) 1_500.0 else 0.0)
                    return colorError + patternError * 0.7 + reusePenalty + neighborPenalty
                }

                // Ties go to the earliest candidate in eligible order.
                val best = eligible.minBy(::score)
                uses[best]++
                selected[row * settings.columns + column] = best
                tiles.add(TileChoice(best, target))
                // Reported every fourth row, e.g. row 4 of 30 with 40 columns gives
                // (160+1)*100/1200 = 13%.
                if (column == 0 && row % 4 == 0) {
                    progress(0.45, "Matching tiles · ${(row * settings.columns + column + 1) * 100 / (rows * settings.columns)}%")
                }
            }
        }

        // tiles holds one choice per cell in row-major order, matching rows x columns.
        MosaicPlan(mainFile, mainPixelSize, settings, rows, sources, tiles)
    }
}
