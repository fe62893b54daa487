// Stand-in for ML Kit face detection (ML Kit is not served here): only the members MosaicEngine
// calls, handing the detection on to OpenCV's Haar cascade classifier (org.bytedeco).
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.global.opencv_core.CV_8UC1
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.RectVector
import org.bytedeco.opencv.opencv_core.Size
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier

/**
 * ML Kit's Face also carries head angles, landmarks and a tracking id; this stub's Face holds only
 * the bounding box.
 */
class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var mode = PERFORMANCE_MODE_FAST
        fun setPerformanceMode(mode: Int) = apply { this.mode = mode }
        fun build() = FaceDetectorOptions(mode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    private val classifier = CascadeClassifier(Loader.extractResource(
        "/org/bytedeco/opencv/${Loader.getPlatform()}/share/opencv4/haarcascades/haarcascade_frontalface_default.xml",
        null, "cascade", ".xml").path)

    /** Finds the faces in the image's grey levels; the task is done when it is returned. */
    fun process(image: InputImage): Task<List<Face>> = try {
        // Unlike ML Kit, which applies rotationDegrees and completes its task later, this stub
        // ignores the rotation and returns a task that is already complete.
        val bitmap: Bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val grey = ByteArray(pixels.size) {
            val c = pixels[it]
            ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte()
        }
        val mat = Mat(bitmap.height, bitmap.width, CV_8UC1)
        mat.data().put(grey, 0, grey.size)
        val found = RectVector()
        val step = if (options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_FAST) 1.2 else 1.05
        classifier.detectMultiScale(mat, found, step, 3, 0, Size(24, 24), Size())
        val faces = (0 until found.size()).map { found.get(it) }.map { Face(Rect(it.x(), it.y(), it.x() + it.width(), it.y() + it.height())) }
        mat.release()
        Tasks.forResult(faces)
    } catch (cause: Exception) {
        Tasks.forException(cause)
    }

    override fun close() = classifier.close()
}
