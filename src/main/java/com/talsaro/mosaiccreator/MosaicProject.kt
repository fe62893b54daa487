/*
 * Packages a mosaic plan into a single binary property list project and reads one back. save
 * renders the full mosaic to a scratch PNG through MosaicExport and checks its size. It then
 * re-encodes the main image and writes the settings, speed, file URIs, both PNGs and per-tile
 * geometry as one dictionary tree. load checks the file size and header, parses that tree,
 * validates every field and tile, and writes the two embedded PNGs into the destination folder
 * before returning an OpenedMosaic.
 */
package com.talsaro.mosaiccreator

import android.graphics.Bitmap

import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSArray
import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.text.Charsets

object MosaicProject {
    /**
     * Android ignores the quality argument for lossless PNG; a false result from compress fails
     * the require with IllegalArgumentException.
     */
    fun png(image: Bitmap): ByteArray = ByteArrayOutputStream().use {
        require(image.compress(Bitmap.CompressFormat.PNG, 100, it))
        it.toByteArray()
    }

    private fun url(file: File) = mapOf("relative" to file.toURI().toASCIIString())

    /**
     * Produces the nested [[x, y], [w, h]] layout that load's rectValues expects: exactly two
     * pairs of two numbers.
     */
    private fun rect(x: Double, y: Double, w: Double, h: Double) =
        arrayOf(arrayOf(x, y), arrayOf(w, h))

    suspend fun save(
        plan: MosaicPlan,
        speed: Int,
        file: File,
        scratch: File,
        progress: (Double) -> Unit,
    ) {
        // The scratch render is deleted in the finally block whether packaging succeeds or throws.
        val output = File(scratch, "project-output.png")
        try {
            MosaicExport.png(plan, output, progress)
            // The mosaic PNG is read fully into memory below, so it is capped at the smaller of 96
            // MiB (100,663,296 bytes) and a quarter of the heap; a 256 MiB heap gives a 64 MiB
            // limit.
            val limit = minOf(96L shl 20, Runtime.getRuntime().maxMemory() / 4)
            require(output.length() <= limit) {
                "This project is too large to package on this device. Export PNG, or choose a smaller print size."
            }
            val mainImage = MosaicEngine.decode(plan.main, 1200)
            // Recycling in finally frees the decoded bitmap even if PNG encoding throws.
            val main = try { png(mainImage) } finally { mainImage.recycle() }
            val (renderedWidth, renderedHeight) = plan.dimensions
            val tiles = plan.choices.indices.map { index ->
                val rect = plan.rect(index, renderedWidth, renderedHeight)
                val source = plan.sources[plan.choices[index].source]
                mapOf("id" to index + 1,
                    "sourceURL" to url(source.file),
                    "rect" to rect(rect.left.toDouble(), (renderedHeight - rect.bottom).toDouble(),
                        rect.width().toDouble(), rect.height().toDouble()),
                    "crop" to rect(source.crop.x, source.crop.y, source.crop.width, source.crop.height),
                    "effectiveDPI" to maxOf(1.0, minOf(
                        source.pixels.first * source.crop.width / rect.width(),
                        source.pixels.second * source.crop.height / rect.height()) * 300.0))
            }
            val s = plan.settings
            // first() throws on an empty source list, and !! throws if that file has no parent
            // directory.
            val folder = plan.sources.first().file.parentFile!!
            val tree = mapOf("version" to 1,
                "settings" to mapOf("columns" to s.columns, "clarity" to s.clarity,
                    "inches" to s.inches, "maxUses" to s.maxUses,
                    "repeatGap" to s.repeatGap, "faceCropping" to s.faceCropping),
                "speed" to speed, "mainURL" to url(plan.main), "folderURL" to url(folder),
                "mainPNG" to main, "mosaicPNG" to output.readBytes(),
                "tiles" to tiles.toTypedArray())
            // fromJavaObject maps the Kotlin maps, arrays, numbers and byte arrays onto the
            // matching NS types before binary serialization.
            BinaryPropertyListWriter.write(NSObject.fromJavaObject(tree), file)
        } finally { output.delete() }
    }

    fun load(file: File, destination: File): OpenedMosaic {
        // Accepts 8 bytes up to 128 MiB (134,217,728 bytes); below 8 bytes the header check cannot
        // succeed.
        require(file.length() in 8L..(128L shl 20)) { "This project is empty or too large for this device." }
        // Projects are binary property lists, which start with this magic header.
        require(file.inputStream().use {
            val header = ByteArray(8)
            // A short read of fewer than 8 bytes is treated as a wrong file rather than retried.
            it.read(header) == 8 && String(header, Charsets.US_ASCII) == "bplist00"
        }) { "Choose a Mosaic Creator .pmqz project." }
        val root = PropertyListParser.parse(file) as? NSDictionary ?: error("Invalid project.")
        fun dict(value: NSObject?) = value as? NSDictionary ?: error("Invalid project structure.")
        fun integer(value: NSObject?) = (value as? NSNumber)?.intValue() ?: error("Invalid project value.")
        // Flattens [[x, y], [w, h]] into the list [x, y, w, h], which the index checks below rely
        // on.
        fun rectValues(value: NSObject?): List<Double> {
            val container = value as? NSArray ?: error("Invalid tile rectangle.")
            require(container.count() == 2)
            return container.array.flatMap {
                val pair = it as? NSArray ?: error("Invalid rectangle.")
                require(pair.count() == 2)
                pair.array.map { item -> (item as? NSNumber)?.doubleValue() ?: error("Invalid rectangle.") }
            }
        }
        require(integer(root.objectForKey("version")) == 1) { "This project version is not supported." }
        val ds = dict(root.objectForKey("settings"))
        fun number(name: String) = integer(ds.objectForKey(name))
        val settings = MosaicSettings(number("columns"), number("clarity"), number("inches"),
            number("maxUses"), number("repeatGap"),
            (ds.objectForKey("faceCropping") as? NSNumber)?.boolValue() ?: false)
        settings.validate()
        val speed = integer(root.objectForKey("speed"))
        require(speed in listOf(0, 1, 2, 5, 10, 30))
        val mainBytes = (root.objectForKey("mainPNG") as? NSData)?.bytes() ?: error("Project main image is missing.")
        val mosaicBytes = (root.objectForKey("mosaicPNG") as? NSData)?.bytes() ?: error("Project mosaic is missing.")
        destination.mkdirs()
        val main = File(destination, "main.png"); val mosaic = File(destination, "mosaic.png")
        // Both images are written before the size checks, so a rejected project can still leave
        // these files in destination.
        main.writeBytes(mainBytes); mosaic.writeBytes(mosaicBytes)
        val (width, height) = MosaicEngine.sourcePixels(mosaic)
        // Caps each side at 40,000 and the total area at 100 million pixels.
        require(width > 0 && height > 0 && width <= 40_000 && height <= 40_000 &&
            width.toLong() * height <= 100_000_000L) { "Invalid project image size." }
        val tiles = (root.objectForKey("tiles") as? NSArray ?: error("Project tiles are missing.")).array
        require(tiles.size in 1..20_000)
        tiles.forEachIndexed { index, item ->
            val tile = dict(item)
            // Tile ids must run 1, 2, 3 … in array order, matching save's index + 1.
            require(integer(tile.objectForKey("id")) == index + 1)
            val rect = rectValues(tile.objectForKey("rect"))
            val crop = rectValues(tile.objectForKey("crop"))
            // Tile rectangles must fit inside the mosaic with 0.01-pixel slack, and crops must be
            // fractions of the source with 1e-6 slack for rounding.
            require(rect.plus(crop).all { it.isFinite() } &&
                rect[0] >= 0 && rect[1] >= 0 && rect[2] > 0 && rect[3] > 0 &&
                (rect[0] + rect[2]) <= width + 0.01 && (rect[1] + rect[3]) <= height + 0.01 &&
                crop[0] >= 0 && crop[1] >= 0 && crop[2] > 0 && crop[3] > 0 &&
                (crop[0] + crop[2]) <= 1.000001 && (crop[1] + crop[3]) <= 1.000001) { "Invalid tile bounds." }
            val dpi = (tile.objectForKey("effectiveDPI") as? NSNumber)?.doubleValue() ?: error("Missing tile resolution.")
            // The resolution is only validated here; it is not passed into OpenedMosaic.
            require(dpi.isFinite() && dpi > 0)
        }
        return OpenedMosaic(file, main, mosaic, settings, speed, width, height)
    }
}
