/*
 * Drives the app from one JUnit test: run builds MainActivity, then alternates presses with settle
 * and show. settle pumps the main looper until the app's threads end, and show prints only the
 * dialogs, toasts and started activities that are new since its last call. The dialogs and toasts
 * counters carry that position between show calls. UpdateCheckerTest also uses the companion's
 * helpers.
 */
package com.velrilin.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The Android host's part, so that the app can be run here (Robolectric stands in for the device):
 * starts MainActivity, runs the main looper while the app's threads work, and prints what the
 * screen shows. -Dpress="Check for updates,Update Now" names buttons to press in order.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    /**
     * show drops this many from ShadowDialog's list, so each dialog prints once.
     */
    private var dialogs = 0
    private var toasts = 0

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started: ${activity.title}, showing ${texts(activity.window.decorView)}")
        settle()
        show()
        for (name in System.getProperty("press", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("press: $name")
            press(activity, name)
            // Showing before settling catches what the click displays at once; showing after
            // catches what the threads post.
            show()
            settle()
            show()
        }
    }

    private fun show() {
        ShadowDialog.getShownDialogs().drop(dialogs).forEach { println("dialog: ${texts(it.window!!.decorView)}") }
        dialogs = ShadowDialog.getShownDialogs().size
        // Only the latest toast's text is read, so when several toasts appear between calls, only
        // the last one prints.
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        // nextStartedActivity removes each Intent and gives null when none remain, which ends the
        // sequence.
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .forEach { println("started: ${it.action} ${it.data} ${it.type}") }
    }

    companion object {
        /** Runs the main looper while the app's threads (named Velrilin…) work, ten seconds at most. */
        fun settle() {
            val end = System.currentTimeMillis() + 10_000
            // idle runs before the check, so the looper runs even when no Velrilin thread exists;
            // after ten seconds it stops waiting for them.
            do {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            } while (System.currentTimeMillis() < end &&
                Thread.getAllStackTraces().keys.any { it.name.startsWith("Velrilin") })
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Clicks the shown button with this text, on the activity or on a dialog. */
        fun press(activity: Activity, name: String) {
            val roots = listOf(activity.window.decorView) +
                ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
            // lastOrNull prefers a match on the newest dialog over one on the activity, and any
            // TextView with the exact text counts.
            roots.flatMap { views(it) }.lastOrNull { it is TextView && it.text.toString() == name }?.performClick()
                ?: println("no button: $name")
        }

        private fun views(view: View): List<View> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
            else -> listOf(view)
        }

        fun texts(root: View) = views(root).mapNotNull { (it as? TextView)?.text?.toString() }
            .filter { it.isNotEmpty() }.joinToString(" | ")
    }
}
