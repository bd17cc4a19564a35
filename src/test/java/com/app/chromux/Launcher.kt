package com.app.chromux

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the Android host does, under Robolectric: ChromuxApplication, then MainActivity
 * from the launcher intent (or from a VIEW intent when -Durl=<address> is given), and writes a PNG
 * of its window to target/launch.png. Not a test: `mvn -B test -Dtest=Launcher [-Durl=...]`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        val url = System.getProperty("url")
        // With no url property, the launcher intent is used.
        val intent = if (url.isNullOrBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        // The explicit class makes the intent start MainActivity without being resolved.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Work posted during setup runs before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        // A 360x640 dp screen at xhdpi (2 px per dp) gives a 720x1280 px bitmap.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/launch.png")
    }
}
