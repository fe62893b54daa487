package com.talsaro.mosaiccreator

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches with the intents that MainActivity reads at its start. */
@RunWith(AndroidJUnit4::class)
class LaunchTest {
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun launch(intent: Intent): MosaicViewModel {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return ViewModelProvider(activity)[MosaicViewModel::class.java].also { model -> waitFor { !model.state.busy } }
    }

    @Test fun sampleLoadsTilesAndCanCreate() {
        val model = launch(Intent().putExtra("sample", true))
        assertEquals(12, model.state.tileCount)
        assertTrue(model.state.canCreate)
    }

    @Test fun viewIntentOpensTheProject() {
        val sample = launch(Intent().putExtra("sample", true))
        sample.changeSettings(MosaicSettings(columns = 30, inches = 8))
        sample.changeSpeed(0)
        sample.create()
        waitFor { sample.state.hasResult }
        val project = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "Sample.pmqz")
        sample.export(Uri.fromFile(project), "pmqz")
        waitFor { !sample.state.busy }
        val opened = launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(project)))
        assertEquals("Sample", opened.state.title)
        assertEquals(project.length(), opened.state.opened!!.file.length())
    }
}
