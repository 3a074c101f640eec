/*
 * The start (not a test): `mvn -q test -Dtest=Start` starts the backend stand-in, launches
 * MainActivity from the launcher entry in Robolectric, lets it run, prints the texts on screen
 * and saves a screenshot to target/screen.png.
 */
package com.dortarix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val h = Harness()
        try {
            val activity = h.launch()
            h.until { activity.text(R.id.loc_name) != "Choose a location" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val root = activity.window.decorView
            println("DortaRix on ${h.server.url}:")
            fun walk(v: View) {
                if (!v.isShown) return
                if (v is TextView && v.text.isNotBlank()) println("  " + v.text.toString().replace('\n', ' '))
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screen.png")
        } finally {
            h.stop()
        }
    }
}
