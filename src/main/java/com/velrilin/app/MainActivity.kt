/*
 * Builds its whole screen in code, a LinearLayout holding one Button, and connects that button and
 * the activity's start to UpdateChecker.
 */
package com.velrilin.app

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

/** The launcher activity: checks for updates at start and offers a manual check. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            addView(Button(this@MainActivity).apply {
                text = "Check for updates"
                setOnClickListener { UpdateChecker.checkManual(this@MainActivity) }
            })
        })
        // Runs on every onCreate, so any recreation of the activity starts another check.
        UpdateChecker.check(this)
    }
}
