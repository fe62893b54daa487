package com.talsaro.mosaiccreator

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not a test: the host's part only. Launches MainActivity under
 * Robolectric (with -Dsample=true the debug sample extra, with -Dopen=FILE a VIEW intent), lets
 * it settle and writes the screen to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @Test fun start() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("sample", System.getProperty("sample") == "true")
        System.getProperty("open")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val provider = ViewModelProvider(activity)
        var waits = 0
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        } while ((provider[MosaicViewModel::class.java].state.busy || provider[AppUpdatesModel::class.java].busy) && ++waits < 300)
        println("Mosaic: " + provider[MosaicViewModel::class.java].state.let { it.error ?: it.status })
        println("Updates: " + provider[AppUpdatesModel::class.java].status)
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
