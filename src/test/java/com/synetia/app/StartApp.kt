/*
 * Starts MainActivity under Robolectric and waits until Compose is idle. It then prints the whole
 * semantics tree to standard output and saves a PNG capture of the root node to target/screen.png.
 */
package com.synetia.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Not a test: `./run.sh start` runs it to start the app and show what its screen holds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        // The path is relative to the working directory, and the target folder must already exist
        // or outputStream throws.
        File("target/screen.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: target/screen.png")
    }
}
