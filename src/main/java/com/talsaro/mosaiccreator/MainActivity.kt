/*
 * Hosts the mosaic app's Compose screen and connects system document and photo pickers to
 * MosaicViewModel. Each picker hands its result to the view model only when it is non-null, which
 * skips a cancelled pick. MosaicScreen gets lambdas that launch these pickers. A lifecycle
 * observer tells the view model whether the activity is resumed and keeps the screen on while
 * state.awake is set. Launch intents and new intents with ACTION_VIEW open the given project.
 */
package com.talsaro.mosaiccreator

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MainActivity : ComponentActivity() {
    private val model: MosaicViewModel by viewModels()
    private val updates: AppUpdatesModel by viewModels()
    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private val mainPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(model::chooseMain) }
    /**
     * On API 33 and above the selection limit is the system maximum capped at 500. For example, a
     * reported limit of 100 stays 100. Older versions use 500.
     */
    private val tilePicker = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(if (Build.VERSION.SDK_INT >= 33) MediaStore.getPickImagesMaxLimit().coerceAtMost(500) else 500)) { model.chooseTiles(it) }
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let(model::chooseFolder) }
    private val projectPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(model::openProject) }
    private val pngPicker = registerForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri -> uri?.let { model.export(it, "png") } }
    private val pdfPicker = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri -> uri?.let { model.export(it, "pdf") } }
    private val projectSaver = registerForActivityResult(ActivityResultContracts.CreateDocument("application/x-mosaic-pmqz")) { uri -> uri?.let { model.export(it, "pmqz") } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val dark = isSystemInDarkTheme()
            val context = LocalContext.current
            // Dynamic colours are used on Android 12 (API 31) and above. Older versions fall back
            // to fixed light or dark colours.
            val scheme = if (Build.VERSION.SDK_INT >= 31) {
                if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            } else if (dark) darkColorScheme(primary = Color(0xFFBDB9FF), secondary = Color(0xFFC8C4DB)) else lightColorScheme(primary = Color(0xFF5754C5), secondary = Color(0xFF625D78))
            MaterialTheme(colorScheme = scheme) {
                val state = model.state
                // Keyed on state.awake, so a change disposes the effect and runs it again with the
                // new value.
                DisposableEffect(state.awake) {
                    // The screen stays on only when the activity is resumed and awake is true. For
                    // example, pausing while awake clears the flag.
                    fun sync() { model.foreground(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)); if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && state.awake) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                    val observer = LifecycleEventObserver { _, _ -> sync() }
                    // sync runs once immediately so the flag and foreground state match the
                    // current state before the next lifecycle event.
                    lifecycle.addObserver(observer); sync()
                    // Clearing the flag on dispose leaves no keep-screen-on flag behind when the
                    // key changes or the composition ends.
                    onDispose { lifecycle.removeObserver(observer); window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                }
                MosaicScreen(state, model, updates,
                    { mainPicker.launch(arrayOf("image/*")) },
                    { tilePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    { folderPicker.launch(null) },
                    { projectPicker.launch(arrayOf("*/*")) },
                    { kind ->
                        val name = "Photo Mosaic-${System.currentTimeMillis()}.$kind"
                        // The kind is used as the file extension, for example "Photo
                        // Mosaic-<millis>.png". Any kind other than png or pdf goes to the project
                        // saver.
                        when (kind) { "png" -> pngPicker.launch(name); "pdf" -> pdfPicker.launch(name); else -> projectSaver.launch(name) }
                    })
            }
        }
        // This runs only on a fresh creation, so recreation keeps the existing view model state
        // instead of reopening the project or reloading the sample.
        if (savedInstanceState == null) {
            when {
                intent.action == Intent.ACTION_VIEW -> intent.data?.let(model::openProject)
                // The sample extra is honoured only in debug builds and only when the action is
                // not VIEW.
                BuildConfig.DEBUG && intent.getBooleanExtra("sample", false) -> model.sample()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newer intent.
        setIntent(intent)
        // An activity that is already running receives VIEW intents here instead of in onCreate.
        if (intent.action == Intent.ACTION_VIEW && intent.data != null) model.openProject(intent.data!!)
    }
}
