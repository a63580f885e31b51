package com.obnomex.gameingo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.obnomex.gameingo.relay.RelayStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: MainActivity under Robolectric, its relay setting pointed at the stand-in, first screen saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val relay = RelayStandIn.startOnFreePort()
        System.setProperty("gameingo.relay", relay.baseUrl())
        println("Relay stand-in: ${relay.baseUrl()}")
        // Moves the compose clock 1.5 s ahead so time-based UI has advanced before waitForIdle and
        // the capture.
        rule.mainClock.advanceTimeBy(1500)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, and NATIVE graphics mode makes the canvas produce real
        // pixels.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/start.png")
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${file.absolutePath}")
        relay.stop()
    }
}
