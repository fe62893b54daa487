/*
 * Draws the app-update settings panel from an AppUpdatesModel's state and sends every tap back to
 * that model. While the model is busy, checking, downloading and installing are disabled, and a
 * progress bar with a Cancel button appears. A non-null release adds a Download button, and a
 * non-null downloaded value adds an Install button.
 */
package com.talsaro.mosaiccreator

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AppUpdateControls(model: AppUpdatesModel) {
    // Read here during composition because LocalContext cannot be accessed inside click lambdas;
    // the install and store-page handlers capture this value.
    val context = LocalContext.current
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("App updates", style = MaterialTheme.typography.titleMedium)
        Text(model.status, style = MaterialTheme.typography.bodyMedium)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 gives the label all leftover width, which pushes the switch to the row's
            // end.
            Text("Check daily", modifier = Modifier.weight(1f))
            Switch(checked = model.automatic, onCheckedChange = model::changeAutomatic)
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Download automatically", modifier = Modifier.weight(1f))
            Switch(checked = model.autoDownload, onCheckedChange = model::setDownload)
        }
        // Checking needs both a configured model and no running operation.
        Button(onClick = model::check, enabled = !model.busy && model.configured) {
            Text("Check now")
        }
        if (model.busy) {
            // The lambda form reads fraction each time the bar draws, not once at this point.
            LinearProgressIndicator(
                progress = { model.fraction },
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(onClick = model::cancel) { Text("Cancel") }
        }
        // Download stays visible while busy but is disabled.
        if (model.release != null) {
            OutlinedButton(
                onClick = model::download,
                enabled = !model.busy,
            ) {
                Text("Download")
            }
        }
        // Shown only for a valid store link of this app.
        model.storeUrl()?.let { url ->
            TextButton(onClick = { startViewIntent(context, url) }) { Text("Open store page") }
        }
        // Install is offered only once a download exists, and is disabled while busy.
        if (model.downloaded != null) {
            TextButton(
                onClick = { model.install(context) },
                enabled = !model.busy,
            ) { Text("Install") }
        }
        Text(
            "Downloads require the same app signing certificate. Android handles installation with your permission. Checks send no photos.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Asks Android to open the URI in whichever app handles it, such as a browser or store app.
 */
private fun startViewIntent(context: Context, uri: Uri) {
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}
