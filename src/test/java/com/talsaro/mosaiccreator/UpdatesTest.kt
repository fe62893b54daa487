/*
 * Runs MainActivity under Robolectric with Compose and drives AppUpdatesModel against a local
 * HTTPS ReleaseServer, which is started once for the class on the port of update_config.json's
 * base URL. Before each test, serve rewrites the served folder with a higher sequence and the
 * Settings screen is opened. The tests start checks or downloads through the model or the UI, wait
 * until busy clears, then read status. The folder, server and sequence counter live in the
 * companion object, so every test sees the sequence left by the tests before it.
 */
package com.talsaro.mosaiccreator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** App updates against the release server stand-in, on the port that update_config.json names. */
@RunWith(AndroidJUnit4::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // The stand-in runs in this JVM, on the JDK's TLS.
class UpdatesTest {
    companion object {
        private val folder: File = Files.createTempDirectory("releases").toFile()
        private val config = JSONObject(File("src/main/res/raw/update_config.json").readText())
        private lateinit var server: HttpsServer
        /**
         * The last sequence served: serve increments it before writing, so the first catalog has
         * sequence 1, while older = true writes sequence - 1 without changing it, e.g. 4 after 5.
         */
        private var sequence = 0

        /** Serves a new catalog; each has a higher sequence than the one before, unless [older]. */
        fun serve(older: Boolean = false, store: String = "https://play.google.com/store/apps/details?id=com.talsaro.mosaiccreator") {
            // Rewriting the file on each serve undoes a change a test made to it, so the next
            // catalog's hash matches again.
            File(folder, "update.apk").writeText("update")
            // The fields follow the order that ReleaseServer.catalog splits on '|': build 4,
            // version 0.4.0, minimum OS 28, file, notes, then the optional store URL.
            File(folder, "releases.properties").writeText("channel=stable\nsequence=${if (older) sequence - 1 else ++sequence}\nrelease.1=4|0.4.0|28|update.apk|Notes of 0.4.0|$store\n")
        }

        @BeforeClass @JvmStatic fun start() {
            serve()
            // serve runs first so that releases.properties exists before any request reaches the
            // server.
            server = ReleaseServer.start(URL(config.getString("base")).port, folder.toPath())
        }

        @AfterClass @JvmStatic fun stop() = server.stop(0)
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val updates get() = ViewModelProvider(compose.activity)[AppUpdatesModel::class.java]

    /**
     * The first wait keeps this check from overlapping one already running, and the second makes
     * status hold this check's result.
     */
    private fun check() {
        compose.waitUntil(30_000) { !updates.busy }
        updates.check()
        compose.waitUntil(30_000) { !updates.busy }
    }

    @Before fun openSettings() {
        // A fresh, higher sequence for each test keeps the catalog newer than any served before.
        serve()
        compose.onNodeWithText("Settings").performClick()
    }

    @Test fun checkNowFindsTheRelease() {
        compose.waitUntil(30_000) { !updates.busy }
        compose.onNodeWithText("Check now").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { !updates.busy }
        assertEquals("Version 0.4.0 is available.\nNotes of 0.4.0", updates.status)
    }

    @Test fun olderCatalogOrBadSignatureIsRefused() {
        check()
        // The first check accepted sequence n, so this catalog, at n - 1, must be refused with the
        // status asserted below.
        serve(older = true)
        check()
        assertEquals("Update check failed: Outdated or unsupported catalog. Your mosaic is unaffected.", updates.status)
        val envelope = JSONObject(URL(config.getString("base") + "/mosaic-creator/stable.json").readText())
        // The payload becomes a minimal catalog while the old signature stays, so the signature no
        // longer matches the bytes and verify must throw.
        val forged = envelope.put("payload", java.util.Base64.getEncoder().encodeToString("{\"schema\":1}".toByteArray()))
        val refused = assertThrows(IllegalArgumentException::class.java) {
            UpdateSecurity.verify(forged.toString().toByteArray(), config.getString("publicKey"), "stable", 0)
        }
        assertEquals("Update signature verification failed", refused.message)
    }

    @Test fun downloadIsVerifiedThenRefusedByTheApkCheck() {
        check()
        updates.download()
        compose.waitUntil(30_000) { !updates.busy }
        // This host gives no package info for a file, so validateApk refuses every download.
        assertEquals("Update download failed: Invalid APK. Your mosaic is unaffected.", updates.status)
        // The catalog already fetched holds the hash of "update", so this download fails on the
        // hash rather than on the APK check.
        File(folder, "update.apk").writeText("UPDATE")
        updates.download()
        compose.waitUntil(30_000) { !updates.busy }
        assertEquals("Update download failed: Download verification failed. Your mosaic is unaffected.", updates.status)
    }

    @Test fun cancelStopsTheCheck() {
        compose.waitUntil(30_000) { !updates.busy }
        updates.check()
        // Cancelling right after starting means the check ends with the cancelled status, not a
        // result.
        updates.cancel()
        compose.waitUntil(30_000) { !updates.busy }
        assertEquals("Update check cancelled.", updates.status)
    }

    @Test fun dailySwitchIsStored() {
        // The second toggleable node on the Settings screen is taken as the daily-check switch,
        // and clicking it turns it off.
        compose.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        // A new model on the same application reads the setting back, which shows that it was
        // stored and not only held in the old model.
        assertFalse(AppUpdatesModel(updates.getApplication()).automatic)
    }

    @Test fun storeLinkOnlyForAValidLink() {
        // A store URL for another package must not produce the store button.
        serve(store = "https://play.google.com/store/apps/details?id=another.app")
        check()
        compose.onNodeWithText("Open store page").assertDoesNotExist()
        serve()
        check()
        compose.onNodeWithText("Open store page").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("https://play.google.com/store/apps/details?id=com.talsaro.mosaiccreator",
            shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}
