/*
 * Checks a remote JSON manifest for a newer app version and, if the user agrees, downloads the APK
 * and hands it to the system installer. check and checkManual both run doCheck, which fetches the
 * manifest on a worker thread and compares versions with isNewer. Any dialog is posted to the main
 * thread through mainHandler. showUpdateDialog normalizes the download URL before calling
 * downloadAndInstall. That method streams the file into the cache directory on another worker
 * thread and then calls installApk. The isDownloading flag and the cancelled flag are shared
 * between the UI thread and the download thread.
 */
package com.velrilin.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * UpdateChecker — checks for new APK versions and downloads+installs them.
 *
 * Reads version.json from the update server. If a newer version is found,
 * shows a dialog and can download the APK and launch the system installer.
 */
object UpdateChecker {

    private const val TAG = "VelrilinUpdate"
    /**
     * A millisecond timestamp is appended as a query parameter on every fetch, so each request has
     * a distinct URL.
     */
    private const val VERSION_URL = "https://updates.example/version.json"

    /**
     * Worker threads must not touch views, so every toast, dialog and progress update is posted
     * through this handler onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs silently: apart from the update dialog itself, no toast or dialog appears on failure or
     * when the app is already current.
     */
    fun check(activity: Activity) {
        doCheck(activity, manual = false)
    }

    /**
     * Same check, but the user sees a message for every outcome except an empty "latest" field,
     * which ends quietly in both modes.
     */
    fun checkManual(activity: Activity) {
        doCheck(activity, manual = true)
    }

    private fun doCheck(activity: Activity, manual: Boolean) {
        if (manual) {
            Toast.makeText(activity, "Checking for updates...", Toast.LENGTH_SHORT).show()
        }

        // Network access on the main thread throws NetworkOnMainThreadException, so the fetch and
        // comparison run on their own thread.
        Thread {
            try {
                val json = fetchVersionJson()
                // Null covers every fetch failure: no connection, an HTTP error status, or a body
                // that is not valid JSON.
                if (json == null) {
                    if (manual) mainHandler.post {
                        Toast.makeText(activity, "Could not reach update server", Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }

                // optString returns the given empty default when a key is missing, so a missing
                // field never throws.
                val latest = json.optString("latest", "")
                val downloadUrl = json.optString("downloadUrl", "")
                val notes = json.optString("releaseNotes", "")
                val size = json.optString("fileSize", "")

                if (latest.isEmpty()) return@Thread

                // A null versionName becomes "0.0.0", so any remote version with a nonzero numeric
                // part counts as newer.
                val currentVersion = activity.packageManager
                    .getPackageInfo(activity.packageName, 0).versionName ?: "0.0.0"

                if (isNewer(latest, currentVersion)) {
                    mainHandler.post {
                        showUpdateDialog(activity, latest, currentVersion, notes, size, downloadUrl)
                    }
                } else {
                    Log.i(TAG, "App is up to date ($currentVersion)")
                    if (manual) mainHandler.post {
                        MaterialAlertDialogBuilder(activity)
                            .setTitle("Already Up to Date")
                            .setMessage("You're running the latest version (v$currentVersion).")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Update check failed (non-fatal)", e)
                if (manual) mainHandler.post {
                    Toast.makeText(activity, "Update check failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.apply {
            name = "VelrilinUpdateCheck"
            // As a daemon, this thread does not keep the process's JVM alive if everything else
            // has finished.
            isDaemon = true
            start()
        }
    }

    /**
     * Returns the parsed manifest, or null on any exception. HttpURLConnection's inputStream
     * throws for error status codes, so those also end up as null.
     */
    private fun fetchVersionJson(): JSONObject? {
        return try {
            // Timestamp query parameter to bypass caches
            val conn = URL("$VERSION_URL?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache, no-store")
            conn.setRequestProperty("Pragma", "no-cache")
            // The finally block releases the connection even when reading the body fails. JSON
            // parsing only happens after disconnect.
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            JSONObject(body)
        } catch (e: Exception) {
            Log.d(TAG, "Could not fetch version.json: ${e.message}")
            null
        }
    }

    /**
     * Compares dot-separated numeric parts left to right, and a missing part counts as 0. For
     * example, remote "v1.10" against local "1.9.3" gives [1,10] against [1,9,3]. At index 1, 10 >
     * 9, so the result is true. "1.2" against "1.2.0" is equal, so the result is false.
     */
    private fun isNewer(remote: String, local: String): Boolean {
        // mapNotNull drops any part that is not a plain integer. "1.2-beta" becomes [1], which
        // shifts what later positions are compared against.
        val r = remote.removePrefix("v").split(".").mapNotNull { it.toIntOrNull() }
        val l = local.removePrefix("v").split(".").mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(r.size, l.size)) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            if (rv > lv) return true
            if (rv < lv) return false
        }
        return false
    }

    // Track if a download is in progress to prevent duplicate downloads
    @Volatile private var isDownloading = false

    private fun showUpdateDialog(
        activity: Activity,
        latestVersion: String,
        currentVersion: String,
        notes: String,
        fileSize: String,
        downloadUrl: String
    ) {
        // The size and notes lines are added only when non-blank. The notes come last, after a
        // blank line.
        val message = buildString {
            appendLine("New version v$latestVersion is available!")
            appendLine("Current: v$currentVersion")
            if (fileSize.isNotBlank()) appendLine("Size: $fileSize")
            if (notes.isNotBlank()) append("\nWhat's new:\n$notes")
        }

        MaterialAlertDialogBuilder(activity)
            .setTitle("Update Available")
            .setMessage(message)
            .setPositiveButton("Update Now") { _, _ ->
                val fullUrl = when {
                    // Three cases: an https URL is used unchanged, an http URL has its scheme
                    // rewritten to https, and anything else is treated as a path and joined onto
                    // the fixed update host.
                    downloadUrl.startsWith("https://", ignoreCase = true) -> downloadUrl
                    downloadUrl.startsWith("http://", ignoreCase = true) ->
                        "https://" + downloadUrl.substring("http://".length)
                    else -> "https://updates.example/$downloadUrl"
                }
                downloadAndInstall(activity, fullUrl, latestVersion)
            }
            .setNegativeButton("Later", null)
            .setCancelable(true)
            .show()
    }

    /**
     * Runs on the main thread from the dialog button. The isDownloading check is therefore made on
     * the UI thread, and the flag is cleared only by main-thread posts from the worker.
     */
    private fun downloadAndInstall(activity: Activity, downloadUrl: String, version: String) {
        if (isDownloading) {
            Toast.makeText(activity, "Download already in progress", Toast.LENGTH_SHORT).show()
            return
        }

        val updateDir = File(activity.cacheDir, "updates")
        updateDir.mkdirs()
        // Always the same file name, so starting a new download replaces whatever earlier attempt
        // left behind.
        val apkFile = File(updateDir, "velrilin-update.apk")

        // Clean up old APK
        if (apkFile.exists()) apkFile.delete()

        // Show downloading progress dialog
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            setPadding(0, 24, 0, 0)
        }
        val statusText = TextView(activity).apply {
            text = "Connecting..."
            textSize = 13f
            setPadding(0, 16, 0, 0)
        }

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 32, 64, 16)
            addView(progressBar)
            addView(statusText)
        }

        // Because the dialog is not cancelable, back and outside taps do nothing. Only the Cancel
        // button can stop the download.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("Downloading v$version")
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .setCancelable(false)
            .create()

        val cancelled = AtomicBoolean(false)
        // Replaces the builder's null listener so that pressing Cancel sets the shared flag. The
        // button also dismisses the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") {
            _, _ -> cancelled.set(true)
        }
        dialog.show()

        // The flag is set only after the dialog is shown. It goes back to false on every path:
        // completion, cancellation and failure.
        isDownloading = true

        // Download on background thread
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // Timestamp query parameter to bypass caches
                val bustUrl = if (downloadUrl.contains("?")) "$downloadUrl&t=${System.currentTimeMillis()}"
                              else "$downloadUrl?t=${System.currentTimeMillis()}"
                conn = URL(bustUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.useCaches = false
                conn.setRequestProperty("Cache-Control", "no-cache, no-store")
                conn.setRequestProperty("Pragma", "no-cache")
                conn.connect()

                // Any status other than 200 is turned into an exception. The catch block below
                // reports it in a dialog and deletes the partial file.
                if (conn.responseCode != 200) {
                    throw Exception("Server returned ${conn.responseCode}")
                }

                // contentLength is -1 when the server sends no length. The else branch below then
                // switches the bar to indeterminate and shows only the megabytes received.
                val totalSize = conn.contentLength
                var downloaded = 0L

                conn.inputStream.use { input ->
                    FileOutputStream(apkFile).use { output ->
                        val buffer = ByteArray(8192)

                        // Cancellation is checked only between reads, so a read that is waiting on
                        // the network finishes or times out first.
                        while (!cancelled.get()) {
                            val bytesRead = input.read(buffer)
                            if (bytesRead == -1) break
                            output.write(buffer, 0, bytesRead)
                            downloaded += bytesRead

                            if (totalSize > 0) {
                                // downloaded is a Long, so multiplying by 100 does not overflow.
                                // For example, 5,242,880 of 20,971,520 bytes gives 25, shown as
                                // "5.0MB / 20.0MB (25%)".
                                val pct = (downloaded * 100 / totalSize).toInt()
                                // String.format uses the default locale, so the decimal separator
                                // follows the device settings.
                                val mb = String.format("%.1f", downloaded / 1_048_576.0)
                                val totalMb = String.format("%.1f", totalSize / 1_048_576.0)
                                // One update is posted per buffer of up to 8192 bytes.
                                mainHandler.post {
                                    progressBar.progress = pct
                                    statusText.text = "${mb}MB / ${totalMb}MB ($pct%)"
                                }
                            } else {
                                val mb = String.format("%.1f", downloaded / 1_048_576.0)
                                mainHandler.post {
                                    progressBar.isIndeterminate = true
                                    statusText.text = "${mb}MB downloaded"
                                }
                            }
                        }
                    }
                }

                // On cancellation, the dialog has already been dismissed by the button, so only
                // the partial file is removed and the flag is reset.
                if (!cancelled.get()) {
                    Log.i(TAG, "Download complete: ${apkFile.length()} bytes")
                    mainHandler.post {
                        dialog.dismiss()
                        isDownloading = false
                        // Runs on the main thread after the dialog is dismissed, using the same
                        // file the download just wrote.
                        installApk(activity, apkFile)
                    }
                } else {
                    apkFile.delete()
                    Log.i(TAG, "Download cancelled by user")
                    mainHandler.post { isDownloading = false }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Download failed", e)
                apkFile.delete()
                mainHandler.post {
                    dialog.dismiss()
                    isDownloading = false
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("Download Failed")
                        .setMessage("Could not download the update:\n${e.message}")
                        .setPositiveButton("OK", null)
                        .show()
                }
            } finally {
                // Runs after both success and failure, so the connection is released even when
                // connect or the status check throws.
                conn?.disconnect()
            }
        }.apply {
            name = "VelrilinDownload"
            isDaemon = true
            start()
        }
    }

    /**
     * Exposes the file through a content URI under the authority "<package>.fileprovider" and
     * grants the installer read access. FLAG_ACTIVITY_NEW_TASK starts the installer in its own
     * task.
     */
    private fun installApk(activity: Activity, apkFile: File) {
        try {
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Any exception from building the URI or from starting the activity is caught and
            // shown as a long toast. The method always runs on the main thread, so the toast is
            // allowed.
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Install failed", e)
            Toast.makeText(
                activity,
                "Could not open installer: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
