package com.talsaro.mosaiccreator

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MosaicViewModel(app: Application) : AndroidViewModel(app) {
    var state by mutableStateOf(MosaicUiState())
        private set

    // MosaicEngine reads Files, so picked documents are copied into app storage first.
    private var mainFile: File? = null
    private var tiles = emptyList<File>()
    private var job: Job? = null
    private var resumed = false

    private val app get() = getApplication<Application>()

    /** Work threads and the main thread both change the state, one change at a time. */
    private fun update(change: (MosaicUiState) -> MosaicUiState) = synchronized(this) { state = change(state) }

    private fun folder(name: String) = File(app.filesDir, name).apply { deleteRecursively(); mkdirs() }

    private fun copy(input: InputStream?, file: File) = file.also {
        (input ?: error("This file can't be read.")).use { stream -> it.outputStream().use(stream::copyTo) }
    }

    private fun copy(uri: Uri, file: File) = copy(app.contentResolver.openInputStream(uri), file)

    /** Runs [work] off the main thread; a failure becomes the error shown to the user. */
    private fun task(status: String, exporting: Boolean = false, work: suspend () -> Unit) {
        update { it.copy(busy = true, exporting = exporting, progress = 0.0, status = status) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                work()
            } catch (cause: Exception) {
                update { it.copy(error = cause.message ?: "Something went wrong.", status = "Something went wrong.") }
            } finally {
                update { it.copy(busy = false, exporting = false) }
            }
        }
    }

    private fun useMain(file: File) {
        val preview = MosaicEngine.decode(file, 1_200)
        mainFile = file
        update { it.copy(main = preview, plan = null, opened = null, openedPreview = null, status = "Main image ready.") }
    }

    private fun useTiles(files: List<File>) {
        require(files.isNotEmpty()) { "Choose some tile photos first." }
        tiles = files
        update { it.copy(tileCount = files.size, plan = null, status = "${files.size} tile photos ready.") }
    }

    private fun copyTiles(uris: List<Uri>) {
        val folder = folder("tiles")
        useTiles(uris.mapIndexed { index, uri -> copy(uri, File(folder, "tile-${index + 1}")) })
    }

    fun chooseMain(uri: Uri) = task("Reading the main image…") { useMain(copy(uri, File(folder("main"), "main"))) }

    /** An empty list means the picker was cancelled. */
    fun chooseTiles(uris: List<Uri>) {
        if (uris.isNotEmpty()) task("Copying ${uris.size} photos…") { copyTiles(uris) }
    }

    /** The folder's image documents become the tiles. */
    fun chooseFolder(treeUri: Uri) = task("Reading the folder…") {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE)
        copyTiles(app.contentResolver.query(children, columns, null, null, null)?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    if (cursor.getString(1).orEmpty().startsWith("image/")) {
                        add(DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)))
                    }
                }
            }
        }.orEmpty())
    }

    /** Debug builds: a main image and tile photos that ship with the app. */
    fun sample() = task("Loading the sample…") {
        val assets = app.assets
        useMain(copy(assets.open("sample/main.jpg"), File(folder("main"), "main")))
        val folder = folder("tiles")
        useTiles(assets.list("sample/tiles").orEmpty().sorted().map { copy(assets.open("sample/tiles/$it"), File(folder, it)) })
    }

    fun changeSettings(settings: MosaicSettings) = update { it.copy(settings = settings) }

    fun changeSpeed(speed: Int) = update { it.copy(speed = speed) }

    fun pause(paused: Boolean) = update { it.copy(paused = paused) }

    fun dismissError() = update { it.copy(error = null) }

    /** The build clock runs only while the activity is resumed. */
    fun foreground(resumed: Boolean) {
        this.resumed = resumed
    }

    /**
     * Matches the tiles, then places them one by one so the build takes `speed` seconds of
     * foreground time; speed 0 places them all at once.
     */
    fun create() {
        val main = mainFile ?: return
        val files = tiles
        val settings = state.settings
        update {
            it.copy(working = true, paused = false, plan = null, opened = null, openedPreview = null, placed = 0,
                elapsed = 0.0, progress = 0.0, error = null, status = "Analyzing photos…")
        }
        job = viewModelScope.launch {
            try {
                val plan = MosaicEngine.make(main, files, settings) { value, text -> update { it.copy(progress = value, status = text) } }
                val total = plan.choices.size
                update { it.copy(plan = plan, status = "Placing tiles…") }
                var last = SystemClock.uptimeMillis()
                while (state.placed < total) {
                    val now = SystemClock.uptimeMillis()
                    if (state.speed == 0 || (resumed && !state.paused)) update {
                        val elapsed = it.elapsed + (now - last) / 1000.0
                        val placed = if (it.speed == 0) total else minOf(total, (total * elapsed / it.speed).toInt())
                        it.copy(elapsed = elapsed, placed = placed, progress = 0.45 + 0.55 * placed / total)
                    }
                    last = now
                    if (state.placed < total) delay(16)
                }
                update { it.copy(working = false, progress = 1.0, status = "Mosaic ready: ${settings.columns} × ${plan.rows} tiles.") }
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                update { it.copy(working = false, error = cause.message ?: "Something went wrong.", status = "The mosaic could not be made.") }
            }
        }
    }

    fun cancel() {
        job?.cancel()
        update { it.copy(working = false, paused = false, plan = null, progress = 0.0, status = "Cancelled.") }
    }

    /** Starts a new mosaic; settings and speed stay. */
    fun close() {
        job?.cancel()
        mainFile = null
        tiles = emptyList()
        update { MosaicUiState(settings = it.settings, speed = it.speed) }
    }

    /** Writes the mosaic as "png", "pdf" or, for any other kind, a project, to [uri]. */
    fun export(uri: Uri, kind: String) = task("Exporting…", exporting = true) {
        val plan = state.plan
        val opened = state.opened
        val scratch = app.cacheDir
        val file = File(scratch, "export.$kind")
        val progress = { value: Double -> update { it.copy(progress = value) } }
        val result = when {
            kind == "png" && plan != null -> file.also { MosaicExport.png(plan, it, progress) }
            kind == "png" -> opened!!.mosaic
            kind == "pdf" -> file.also {
                val image = plan?.let { MosaicExport.render(it, progress) } ?: MosaicEngine.decode(opened!!.mosaic, 40_000)
                try { MosaicExport.pdf(image, (plan?.settings ?: opened!!.settings).inches, it) } finally { image.recycle() }
            }
            plan != null -> file.also { MosaicProject.save(plan, state.speed, it, scratch, progress) }
            else -> opened!!.file
        }
        app.contentResolver.openOutputStream(uri)!!.use { output -> result.inputStream().use { it.copyTo(output) } }
        file.delete()
        update { it.copy(progress = 1.0, status = "Exported ${kind.uppercase()}.") }
    }

    /** Opens a .pmqz project: its preview, settings and speed come back. */
    fun openProject(uri: Uri) = task("Opening the project…") {
        val opened = MosaicProject.load(copy(uri, File(app.filesDir, "project.pmqz")), folder("opened"))
        val main = MosaicEngine.decode(opened.main, 1_200)
        val preview = MosaicEngine.decode(opened.mosaic, 2_000)
        val name = runCatching {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        job?.cancel()
        mainFile = opened.main
        update {
            it.copy(title = name.substringBeforeLast('.').ifEmpty { it.title }, main = main, plan = null, opened = opened,
                openedPreview = preview, settings = opened.settings, speed = opened.speed, working = false,
                status = "Project opened.")
        }
    }
}
