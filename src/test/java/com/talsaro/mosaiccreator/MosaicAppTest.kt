package com.talsaro.mosaiccreator

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MosaicAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val model get() = ViewModelProvider(compose.activity)[MosaicViewModel::class.java]

    private fun image(name: String, color: Int, width: Int = 64, height: Int = 48): File =
        File(compose.activity.cacheDir, name).also { file ->
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(60_000) { condition() }

    /** Clicks [label] and answers the picker that it starts with [result]. */
    private fun pick(label: String, result: Intent) {
        compose.onNodeWithText(label).performClick()
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    private fun chooseMain() {
        pick("Main photo", Intent().setData(Uri.fromFile(image("main.png", Color.rgb(40, 90, 200), 80, 60))))
        waitFor { model.state.main != null && !model.state.busy }
    }

    private fun chooseTiles(vararg colors: Int) {
        val uris = colors.mapIndexed { index, color -> Uri.fromFile(image("tile$index.png", color)) }
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        pick("Tiles", Intent().apply { clipData = clip })
        waitFor { model.state.tileCount == colors.size && !model.state.busy }
    }

    private fun settings(vararg choices: String) {
        compose.onNodeWithText("Settings").performClick()
        // Chips below the fold are clicked through their semantics.
        choices.forEach { compose.onNodeWithText(it).performSemanticsAction(SemanticsActions.OnClick) }
        compose.onNodeWithText("Settings").performClick()
    }

    private fun make() {
        chooseMain()
        chooseTiles(Color.rgb(40, 90, 200), Color.WHITE, Color.BLACK)
        settings("8 in", "Instant")
        compose.onNodeWithText("Create").performClick()
        waitFor { model.state.hasResult }
    }

    /** Picks [item] of the More menu and answers its file picker with [file] (or a new file). */
    private fun menu(item: String, file: File = File(compose.activity.cacheDir, "out-$item")): File {
        compose.onNodeWithText("More").performClick()
        pick(item, Intent().setData(Uri.fromFile(file)))
        waitFor { !model.state.busy }
        return file
    }

    @Test fun startShowsTheScreen() {
        compose.onNodeWithText("Mosaic Creator").assertExists()
        compose.onNodeWithText("Choose a main image and tile photos.").assertExists()
        compose.onNodeWithText("Create").assertExists()
    }

    @Test fun chooseMainShowsPreview() {
        chooseMain()
        compose.onNodeWithContentDescription("Main image").assertExists()
        compose.onNodeWithText("Main image ready.").assertExists()
    }

    @Test fun chooseTilesCountsThem() {
        chooseTiles(Color.RED, Color.GREEN, Color.BLUE)
        compose.onNodeWithText("3 tile photos").assertExists()
    }

    @Test fun chooseFolderTakesItsImages() {
        Folder.dir = File(compose.activity.cacheDir, "folder").apply { mkdirs() }
        listOf(Color.RED, Color.YELLOW).forEachIndexed { index, color -> image("folder/photo$index.png", color) }
        File(Folder.dir, "notes.txt").writeText("not a photo")
        Robolectric.setupContentProvider(Folder::class.java, "test.folder")
        pick("Folder", Intent().setData(DocumentsContract.buildTreeDocumentUri("test.folder", "root")))
        waitFor { !model.state.busy }
        compose.onNodeWithText("2 tile photos").assertExists()
    }

    @Test fun createBuildsTheMosaic() {
        make()
        val plan = model.state.plan!!
        assertEquals(60 * 45, plan.choices.size)
        assertEquals(plan.choices.size, model.state.placed)
    }

    @Test fun pauseStopsTheBuild() {
        chooseMain()
        chooseTiles(Color.RED, Color.BLUE)
        compose.onNodeWithText("Create").performClick()
        waitFor { model.state.plan != null }
        val keepOn = { (compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 }
        assertTrue(keepOn())
        compose.onNodeWithText("Pause").performClick()
        compose.waitForIdle()
        assertFalse(keepOn())
        val placed = model.state.placed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(placed, model.state.placed)
        compose.onNodeWithText("Resume").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(model.state.hasResult)
    }

    @Test fun reuseLimitTooSmallIsShown() {
        chooseMain()
        chooseTiles(Color.RED, Color.BLUE)
        settings("5×")
        assertEquals(5, model.state.settings.maxUses)
        compose.onNodeWithText("Create").performClick()
        waitFor { model.state.error != null }
        compose.onNodeWithText("Not enough photos for this reuse limit. Add photos or increase Photo reuse.").assertExists()
    }

    @Test fun exportPngAtPrintSize() {
        make()
        val png = BitmapFactory.decodeFile(menu("Export PNG").path)
        assertEquals(2400 to 1800, png.width to png.height)
    }

    @Test fun exportPdfHoldsThePage() {
        make()
        val pdf = menu("Export PDF").readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && "/MediaBox [0 0 576.00 432.00]" in pdf && "/Width 2400 /Height 1800" in pdf)
    }

    @Test fun saveThenOpenRestoresTheProject() {
        make()
        val project = menu("Save project", File(compose.activity.cacheDir, "Garden.pmqz"))
        settings("24 in", "30 s")
        menu("Open project", project)
        val state = model.state
        assertEquals(8 to 0, state.settings.inches to state.speed)
        assertEquals(2400 to 1800, state.opened!!.width to state.opened!!.height)
        assertEquals("Garden", state.title)
        assertEquals(2400, BitmapFactory.decodeFile(menu("Export PNG").path).width)
    }

    @Test fun openingAnotherFileShowsItsError() {
        menu("Open project", image("photo.png", Color.RED))
        compose.onNodeWithText("Choose a Mosaic Creator .pmqz project.").assertExists()
    }

    /** A document tree of the files in [dir]. */
    class Folder : ContentProvider() {
        companion object { lateinit var dir: File }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE)).apply {
                dir.list()!!.forEach { addRow(arrayOf(it, if (it.endsWith(".png")) "image/png" else "text/plain")) }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
