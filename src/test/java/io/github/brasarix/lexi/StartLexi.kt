package io.github.brasarix.lexi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity as Android would (or ProcessTextActivity with the text given in
 * -Dlexi.text) and writes what it shows to target/lexi-start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLexi {
    @Test
    fun start() {
        val text = System.getProperty("lexi.text")
        val intent = if (text == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        }
        val name = if (text == null) "MainActivity" else "ProcessTextActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("io.github.brasarix.lexi.$name") as Class<out Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val waitMillis = System.getProperty("lexi.wait", "3000").toLong()
        val end = System.currentTimeMillis() + waitMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/lexi-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Lexi started as $name; screen written to ${file.absolutePath}")
    }
}
