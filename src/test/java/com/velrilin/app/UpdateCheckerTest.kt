/*
 * Checks UpdateChecker end to end. Each test writes version.json, and for downloads an APK, into a
 * temporary folder that UpdateServer serves. It then drives MainActivity through Launch's helpers
 * and asserts on the latest showing dialog, the toasts, the cached file and the started Intent.
 * The server starts once per class, and clear empties the folder before each test.
 */
package com.velrilin.app

import android.app.Dialog
import android.content.Intent
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File
import java.nio.file.Files
import kotlin.random.Random

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs, through MainActivity and the update server's stand-in serving [site]. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateCheckerTest {

    companion object {
        private val site: File = Files.createTempDirectory("updates").toFile()

        @BeforeClass @JvmStatic
        fun serve() = UpdateServer.main(arrayOf(site.path))
    }

    /**
     * JUnit makes a new instance per test, so each test has fresh random bytes and assertInstalled
     * proves the cached file is this download.
     */
    private val apk = Random.nextBytes(200_000)

    @Before
    fun clear() {
        site.listFiles()!!.forEach { it.delete() }
        // FileProvider keeps its roots in a static map that outlives one test's cache folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The default relative downloadUrl is expected to resolve to the served app.apk.
     */
    private fun publish(latest: String, downloadUrl: String = "app.apk") = File(site, "version.json").writeText(
        """{"latest":"$latest","downloadUrl":"$downloadUrl","releaseNotes":"Faster sync","fileSize":"2 MB"}""")

    /**
     * Settling after setup lets the automatic check at start finish, so its dialog is already
     * showing on return.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Launch.settle() }

    private fun press(activity: MainActivity, name: String) {
        Launch.press(activity, name)
        Launch.settle()
    }

    /**
     * getLatestDialog can return a dismissed dialog, so takeIf makes a closed dialog count as
     * none.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * With no dialog or view, the nullable text's toString() gives the string "null", not null.
     */
    private fun text(id: Int) = dialog()?.findViewById<TextView>(id)?.text.toString()

    private fun title() = text(androidx.appcompat.R.id.alertTitle)

    @Test
    fun startShowsUpdateDialogOnlyForNewerVersion() {
        publish("1.0.0")
        start()
        assertNull(dialog())

        publish("1.1.0")
        start()
        assertEquals("Update Available", title())
        assertEquals("New version v1.1.0 is available!\nCurrent: v1.0.0\nSize: 2 MB\n\nWhat's new:\nFaster sync",
            text(android.R.id.message))
        assertEquals("Update Now", text(android.R.id.button1))
        assertEquals("Later", text(android.R.id.button2))
    }

    @Test
    fun manualCheckSaysUpToDateOrUnreachable() {
        publish("1.0.0")
        val activity = start()
        press(activity, "Check for updates")
        assertEquals("Checking for updates...", ShadowToast.getTextOfLatestToast())
        assertEquals("Already Up to Date", title())
        assertEquals("You're running the latest version (v1.0.0).", text(android.R.id.message))

        // With version.json gone the server answers 404, which the manual check must report by
        // toast as unreachable.
        File(site, "version.json").delete()
        press(activity, "Check for updates")
        assertEquals("Could not reach update server", ShadowToast.getTextOfLatestToast())
    }

    private fun assertInstalled(activity: MainActivity) {
        assertArrayEquals(apk, File(activity.cacheDir, "updates/velrilin-update.apk").readBytes())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.velrilin.app.fileprovider/updates/velrilin-update.apk", intent.data.toString())
    }

    @Test
    fun updateNowDownloadsAndStartsInstaller() {
        File(site, "app.apk").writeBytes(apk)
        publish("1.1.0")
        val activity = start()
        press(activity, "Update Now")
        assertInstalled(activity)
    }

    @Test
    fun downloadFailureShowsReason() {
        publish("1.1.0")
        press(start(), "Update Now")
        assertEquals("Download Failed", title())
        // No app.apk is written here, so the server's 404 reaches the dialog as the reason.
        assertEquals("Could not download the update:\nServer returned 404", text(android.R.id.message))
    }

    @Test
    fun versionComparison() {
        val activity = start()
        for ((latest, newer) in listOf("v1.0.1" to true, "1.0.0.1" to true, "1.0" to false, "0.9.9" to false)) {
            publish(latest)
            press(activity, "Check for updates")
            assertEquals(latest, if (newer) "Update Available" else "Already Up to Date", title())
        }
    }

    @Test
    fun httpDownloadUrlIsFetchedOverHttps() {
        File(site, "app.apk").writeBytes(apk)
        // Only the HTTPS server exists, so the install succeeding proves the http URL was fetched
        // over HTTPS.
        publish("1.1.0", "http://updates.example/app.apk")
        val activity = start()
        press(activity, "Update Now")
        assertInstalled(activity)
    }
}
