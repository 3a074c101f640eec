/*
 * Test helper: a fresh backend stand-in per test, the app pointed at it, MainActivity started
 * from the manifest's launcher entry, and a wait that runs the main looper until a condition holds.
 */
package com.dortarix.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dortarix.server.BackendServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class Harness {
    val server = BackendServer().start()

    init {
        System.setProperty("dortarix.server_url", server.url)
        System.setProperty("dortarix.ads_ssv_url", "${server.url}/api/v1/ads/verify")
    }

    val app: ZenApp get() = RuntimeEnvironment.getApplication() as ZenApp

    fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper (advancing its clock by step) until the condition holds. */
    fun until(seconds: Int = 10, step: Duration = Duration.ofMillis(100), condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (condition()) return
            if (System.nanoTime() > end) throw AssertionError("condition not reached")
            Thread.sleep(10)
        }
    }

    fun stop() = server.stop()
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).isShown
