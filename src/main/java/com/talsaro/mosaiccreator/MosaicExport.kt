package com.talsaro.mosaiccreator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object MosaicExport {
    /**
     * Draws each tile's photo, cropped by its region and colour-corrected toward its target, at
     * the plan's dimensions. A photo that can't be read any more gives its fallback thumb.
     */
    suspend fun render(plan: MosaicPlan, progress: (Double) -> Unit): Bitmap = withContext(Dispatchers.Default) {
        val (width, height) = plan.dimensions
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val strength = plan.settings.clarity / 100.0
        var done = 0
        // Each photo is decoded once, at the size its largest tile needs, for all its tiles.
        plan.choices.indices.groupBy { plan.choices[it].source }.forEach { (index, tiles) ->
            val source = plan.sources[index]
            val rects = tiles.map { plan.rect(it, width, height) }
            val size = rects.maxOf { maxOf(it.width() / source.crop.width, it.height() / source.crop.height) }
            val (photo, region) = runCatching { MosaicEngine.decode(source.file, maxOf(1, size.roundToInt())) to source.crop }
                .getOrElse { source.fallback to NormalRect(0.0, 0.0, 1.0, 1.0) }
            tiles.forEachIndexed { item, tile ->
                ensureActive()
                val rect = rects[item]
                val target = plan.choices[tile].color
                val piece = MosaicEngine.crop(photo, region, rect.width(), rect.height())
                val pixels = IntArray(piece.width * piece.height)
                piece.getPixels(pixels, 0, piece.width, 0, 0, piece.width, piece.height)
                for (p in pixels.indices) {
                    val c = pixels[p]
                    pixels[p] = Color.rgb(RGB.corrected(Color.red(c), source.color.r, target.r, strength),
                        RGB.corrected(Color.green(c), source.color.g, target.g, strength),
                        RGB.corrected(Color.blue(c), source.color.b, target.b, strength))
                }
                piece.setPixels(pixels, 0, piece.width, 0, 0, piece.width, piece.height)
                canvas.drawBitmap(piece, rect.left.toFloat(), rect.top.toFloat(), null)
                piece.recycle()
                progress(++done / plan.choices.size.toDouble())
            }
            if (photo !== source.fallback) photo.recycle()
        }
        result
    }

    suspend fun png(plan: MosaicPlan, file: File, progress: (Double) -> Unit) {
        val image = render(plan, progress)
        try { file.writeBytes(MosaicProject.png(image)) } finally { image.recycle() }
    }

    /**
     * Writes a one-page PDF, [inches] x 72 pt on the long side, holding [image] as a JPEG.
     * PdfDocument is not used: it has no native part under the Robolectric host.
     */
    fun pdf(image: Bitmap, inches: Int, file: File) {
        val scale = inches * 72.0 / maxOf(image.width, image.height)
        val (pageWidth, pageHeight) = listOf(image.width, image.height).map { "%.2f".format(Locale.ROOT, it * scale) }
        val jpeg = ByteArrayOutputStream().use {
            require(image.compress(Bitmap.CompressFormat.JPEG, 92, it))
            it.toByteArray()
        }
        val content = "q $pageWidth 0 0 $pageHeight 0 0 cm /Mosaic Do Q".toByteArray()
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun add(dictionary: String, stream: ByteArray? = null) {
            offsets += out.size()
            out.write("${offsets.size} 0 obj\n$dictionary\n".toByteArray())
            stream?.let {
                out.write("stream\n".toByteArray()); out.write(it); out.write("\nendstream\n".toByteArray())
            }
            out.write("endobj\n".toByteArray())
        }
        out.write("%PDF-1.4\n".toByteArray())
        add("<< /Type /Catalog /Pages 2 0 R >>")
        add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
        add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pageWidth $pageHeight] " +
            "/Resources << /XObject << /Mosaic 4 0 R >> >> /Contents 5 0 R >>")
        add("<< /Type /XObject /Subtype /Image /Width ${image.width} /Height ${image.height} /ColorSpace /DeviceRGB " +
            "/BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        add("<< /Length ${content.size} >>", content)
        val xref = out.size()
        out.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        file.writeBytes(out.toByteArray())
    }
}
