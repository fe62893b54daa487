/*
 * Checks a configured release host for a newer Android build of this app, downloads and verifies
 * its APK, and hands it to the system installer. check() fetches a catalog that
 * UpdateSecurity.verify checks against the configured public key, channel and last stored
 * sequence, and keeps the highest eligible entry in release. download() saves that entry's APK in
 * the cache and keeps it in downloaded once its size, hash and package identity match. install()
 * checks the file again before launching the installer. busy stops check, download and install
 * from overlapping, job holds the latest of them for cancel(), and prefs persist the switches, the
 * last check time and the catalog sequence.
 */
package com.talsaro.mosaiccreator

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class AppUpdatesModel(app: Application) : AndroidViewModel(app) {
    /**
     * Parsed once when the model is constructed. The keys read later are base, channel and
     * publicKey.
     */
    private val config = app.resources.openRawResource(R.raw.update_config).use {
        JSONObject(it.readBytes().toString(Charsets.UTF_8))
    }

    /**
     * Keys stored here are automatic, download, checked (time of the last check in millis) and
     * sequence (the last accepted catalog sequence).
     */
    private val prefs = app.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    /**
     * Only the most recent check, download or install coroutine. The hourly loop in init is not
     * stored here, so cancel() never stops it.
     */
    private var job: Job? = null

    var automatic by mutableStateOf(prefs.getBoolean("automatic", true))
        private set
    var autoDownload by mutableStateOf(prefs.getBoolean("download", false))
        private set
    var status by mutableStateOf(
        if (config.getString("base").isEmpty()) "Release server is not configured yet." else "Ready to check for updates."
    )
        private set
    var busy by mutableStateOf(false)
        private set
    /**
     * Download progress from 0 to 1, computed as bytes copied divided by the declared size.
     */
    var fraction by mutableFloatStateOf(0f)
        private set
    /**
     * Catalog entry chosen by the last successful check, or null when none qualified or no check
     * has succeeded yet.
     */
    var release by mutableStateOf<JSONObject?>(null)
        private set
    /**
     * APK that passed verification for the current release. It is cleared when a check selects a
     * different entry.
     */
    var downloaded by mutableStateOf<File?>(null)
        private set

    val configured get() = config.getString("base").isNotEmpty()

    init {
        // Runs once at start and then every hour while the scope lives. The 24-hour gate is inside
        // automaticCheck, so most ticks do nothing.
        viewModelScope.launch {
            while (isActive) {
                automaticCheck()
                delay(60 * 60_000L)
            }
        }
    }

    fun changeAutomatic(value: Boolean) {
        automatic = value
        prefs.edit().putBoolean("automatic", value).apply()
    }

    fun setDownload(value: Boolean) {
        autoDownload = value
        prefs.edit().putBoolean("download", value).apply()
    }

    /**
     * When automatic checks are enabled, checks the release host at most once
     * every 24 hours. A failed check is retried about an hour later; manual
     * checks remain available.
     */
    fun automaticCheck() {
        // The checked key defaults to 0, so a fresh install is due for a check on the first tick.
        if (
            automatic &&
            System.currentTimeMillis() - prefs.getLong("checked", 0L) >= 24 * 60 * 60_000L
        ) check()
    }

    /**
     * The URL comes from UpdateSecurity.trusted given the configured base. Redirects are off, so a
     * 3xx response shows up as a non-200 code and is rejected by the callers.
     */
    private fun connection(text: String): HttpsURLConnection =
        (UpdateSecurity.trusted(text, config.getString("base")).openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "MosaicCreator-Updates/1")
        }

    /**
     * The coroutine's catch sees this as a CancellationException, because kotlinx's
     * CancellationException is an alias of the java.util.concurrent type.
     */
    fun cancel() {
        job?.cancel()
    }

    fun check() {
        if (busy || !configured) return
        busy = true
        status = "Checking for updates…"
        // Recorded before the request so the 24-hour gate holds even if the check fails. The catch
        // block then rewinds it to 23 hours ago.
        prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
        job = viewModelScope.launch {
            try {
                val selected = withContext(Dispatchers.IO) {
                    val conn = connection(
                        config.getString("base") + "/mosaic-creator/" + config.getString("channel") + ".json"
                    )
                    val data = try {
                        require(conn.responseCode == 200) { "Release server unavailable" }
                        conn.inputStream.use { input ->
                            val bytes = ByteArrayOutputStream()
                            val buffer = ByteArray(8 * 1024)
                            // Each read asks only for the room left below 256,001 bytes. For
                            // example, at 255,000 bytes only 1,001 more are requested. One byte
                            // past 256,000 ends the loop instead of reading the rest of the body.
                            while (bytes.size() <= 256_000) {
                                val read = input.read(buffer, 0, minOf(buffer.size, 256_001 - bytes.size()))
                                if (read < 0) break
                                bytes.write(buffer, 0, read)
                            }
                            bytes.toByteArray()
                        }
                    } finally {
                        conn.disconnect()
                    }
                    val catalog = UpdateSecurity.verify(
                        data,
                        config.getString("publicKey"),
                        config.getString("channel"),
                        prefs.getLong("sequence", 0L),
                    )
                    // Keeps Android entries with a build above the installed VERSION_CODE and a
                    // minimum_os (default "28") no higher than the device SDK. A non-numeric
                    // minimum_os drops the entry. The highest build wins, and its version must
                    // look like 1.2 up to 1.2.3.4. The sequence is saved even when nothing is
                    // selected, but not when the version check throws.
                    val releases = catalog.getJSONArray("releases")
                    (0 until releases.length())
                        .map { releases.getJSONObject(it) }
                        .filter {
                            val requiredOs = it.optString("minimum_os", "28").toIntOrNull()
                            it.getString("platform") == "android" &&
                                it.getLong("build") > BuildConfig.VERSION_CODE &&
                                requiredOs != null &&
                                requiredOs <= Build.VERSION.SDK_INT
                        }
                        .maxByOrNull { it.getLong("build") }
                        ?.also { require(Regex("\\d+(\\.\\d+){1,3}").matches(it.getString("version"))) { "Invalid version" } }
                        .also { prefs.edit().putLong("sequence", catalog.getLong("sequence")).apply() }
                }
                // Entries are compared by their JSON text, so any change to the selected entry
                // drops the old download.
                if (release?.toString() != selected?.toString()) downloaded = null
                release = selected
                // Notes are cut to 2,000 characters.
                status = selected?.let { "Version ${it.getString("version")} is available.\n${it.optString("notes").take(2_000)}"}
                    ?: "Mosaic Creator is up to date."
                // Cleared here because download() returns at once while busy is set.
                busy = false
                if (autoDownload && selected != null && downloaded == null) download()
            } catch (cause: Exception) {
                // Lets an automatic check retry about an hour after a failure.
                prefs.edit().putLong("checked", System.currentTimeMillis() - 23 * 60 * 60_000L).apply()
                // Any failure, cancellation included, goes through the rewound timestamp above.
                status = if (cause is CancellationException) "Update check cancelled."
                else "Update check failed: ${cause.localizedMessage}. Your mosaic is unaffected."
            } finally {
                // When download() has just started it sets a status beginning with "Downloading",
                // so busy stays set for that job instead of being cleared here.
                if (!status.startsWith("Downloading")) busy = false
            }
        }
    }

    /**
     * Throws on any mismatch: the package name, versionName and build must equal the catalog
     * entry, and the build must exceed the installed one. A missing applicationInfo counts as an
     * unmet minSdk.
     */
    private fun validateApk(file: File, release: JSONObject) {
        val app = getApplication<Application>()
        val pm = app.packageManager
        val update = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: error("Invalid APK")
        val installed = pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        require(
            update.packageName == app.packageName &&
                update.versionName == release.getString("version") &&
                update.longVersionCode == release.getLong("build") &&
                update.longVersionCode > installed.longVersionCode
        ) { "APK identity or version mismatch" }
        require((update.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) <= Build.VERSION.SDK_INT) {
            "Update requires a newer Android version"
        }
        // Set of SHA-256 digests of each signer certificate. Both sets must be equal and the
        // installed one non-empty, so a null on both sides still fails.
        fun signers(info: PackageInfo) = info.signingInfo?.apkContentsSigners
            ?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toList() }
            ?.toSet()
        val current = signers(installed)
        require(current?.isNotEmpty() == true && current == signers(update)) {
            "APK signing certificate does not match this app"
        }
    }

    fun download() {
        val selected = release ?: return
        if (busy) return
        busy = true
        fraction = 0f
        status = "Downloading verified update…"
        job = viewModelScope.launch {
            try {
                downloaded = withContext(Dispatchers.IO) {
                    val artifact = selected.getJSONObject("artifacts").getJSONObject("apk")
                    val size = artifact.getLong("size")
                    val hash = artifact.getString("sha256")
                    // The size must be 1 to 2,000,000,000 bytes and the hash exactly 64 lowercase
                    // hex digits.
                    require(size in 1..2_000_000_000L && hash.matches(Regex("[0-9a-f]{64}"))) {
                        "Invalid download metadata"
                    }
                    val dir = File(getApplication<Application>().cacheDir, "updates").apply { mkdirs() }
                    // For example, build 42 gives MosaicCreator-42- followed by the first 16 hash
                    // digits and .apk.
                    val destination = File(dir, "MosaicCreator-${selected.getLong("build")}-${hash.take(16)}.apk")
                    // A cached copy is reused only when its size and hash match, and it is still
                    // revalidated.
                    if (destination.isFile && destination.length() == size && UpdateSecurity.hash(destination) == hash) {
                        validateApk(destination, selected)
                        destination
                    } else {
                        // Created in the same directory as the destination, so the final renameTo
                        // stays within one directory.
                        val file = File.createTempFile("mosaic-", ".partial", dir)
                        try {
                            val conn = connection(artifact.getString("url"))
                            try {
                                require(conn.responseCode == 200) { "Download server unavailable" }
                                conn.inputStream.use { input ->
                                    file.outputStream().use { output ->
                                        val buffer = ByteArray(256 * 1024)
                                        var copied = 0L
                                        val started = System.nanoTime()
                                        while (true) {
                                            // Cancellation is noticed between reads, not during a
                                            // blocking read.
                                            coroutineContext.ensureActive()
                                            val read = input.read(buffer)
                                            if (read < 0) break
                                            copied += read
                                            // Aborts once the bytes exceed the declared size or 30
                                            // minutes (1,800 seconds) have passed since the copy
                                            // started.
                                            require(copied <= size && (System.nanoTime() - started) / 1_000_000_000 < 30 * 60) {
                                                "Download size/time exceeded"
                                            }
                                            output.write(buffer, 0, read)
                                            // For example, 262,144 of 1,048,576 bytes gives 0.25.
                                            withContext(Dispatchers.Main) { fraction = copied.toFloat() / size }
                                        }
                                        // Flushes the data to disk before the file is measured and
                                        // hashed.
                                        output.fd.sync()
                                    }
                                }
                            } finally {
                                conn.disconnect()
                            }
                            require(file.length() == size && UpdateSecurity.hash(file) == hash) { "Download verification failed" }
                            validateApk(file, selected)
                            // A last cancellation check before the verified file replaces the
                            // destination.
                            coroutineContext.ensureActive()
                            // Any old destination is removed first so the rename can succeed.
                            require(!destination.exists() || destination.delete())
                            require(file.renameTo(destination)) { "Could not save verified update" }
                        } finally {
                            // After a successful rename the temp path no longer exists, so this
                            // only removes a partial or rejected file.
                            file.delete()
                        }
                        destination
                    }
                }
                status = "Verified update is ready. Save your mosaic before installing; Android will ask you to confirm."
            } catch (cause: Exception) {
                status = if (cause is CancellationException) "Download cancelled."
                else "Update download failed: ${cause.localizedMessage}. Your mosaic is unaffected."
            } finally {
                // Cleared in every outcome, cancellation included.
                busy = false
            }
        }
    }

    /**
     * Checks the cached file's size, hash and package identity again before launching the
     * installer, since the file may have changed after download.
     */
    fun install(context: Context) {
        val file = downloaded ?: return
        val selected = release ?: return
        if (busy) return
        busy = true
        job = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val artifact = selected.getJSONObject("artifacts").getJSONObject("apk")
                    require(
                        file.length() == artifact.getLong("size") &&
                            UpdateSecurity.hash(file) == artifact.getString("sha256")
                    ) { "Downloaded file changed" }
                    validateApk(file, selected)
                }
                // Without install permission, opens this app's unknown-sources settings instead,
                // and the user must tap Install again afterwards.
                if (!context.packageManager.canRequestPackageInstalls()) {
                    context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                    status = "Allow app installs, then return here and tap Install again. Android always requires your confirmation."
                } else {
                    // The FileProvider authority is the package name plus ".updates", and the
                    // intent grants the installer read access to the file's URI.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                }
            } catch (cause: Exception) {
                status = "Cannot install update: ${cause.localizedMessage}"
            } finally {
                busy = false
            }
        }
    }

    /**
     * Returns only an https Play Store details URL for this exact package id. A missing store_url
     * yields an empty string, whose URI has no https scheme, so the result is null.
     */
    fun storeUrl(): Uri? = release?.optString("store_url")?.let {
        val uri = Uri.parse(it) ?: return null
        if (uri.scheme == "https" && uri.host == "play.google.com" &&
            uri.path == "/store/apps/details" &&
            uri.getQueryParameter("id") == "com.talsaro.mosaiccreator"
        ) uri else null
    }
}
