/*
 * Application subclass that holds Prefs, Api and Vpn instances shared by the whole process, each
 * created on first access. onCreate installs a crash handler that writes a text report to
 * last_crash.txt, then hands the crash to the previously installed handler.
 */
package com.dortarix.app

import android.app.Application
import android.os.Build
import android.util.Log
import java.io.File
import java.time.Instant

/** App-wide singletons, so every Activity/ViewModel shares one Prefs/Api/Vpn instance. */
class ZenApp : Application() {
    // Record of the last uncaught crash.
    val crashFile: File get() = File(filesDir, "last_crash.txt")

    override fun onCreate() {
        super.onCreate()
        // The previous handler is captured before it is replaced, so it can still run after the
        // report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                crashFile.writeText(
                    buildString {
                        appendLine("DortaRix ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                        appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL} · ${Build.SUPPORTED_ABIS.joinToString()}")
                        appendLine(Instant.now().toString())
                        appendLine()
                        append(Log.getStackTraceString(e))
                    }
                )
            } catch (_: Throwable) { /* never let crash logging itself crash */ }
            // When no previous handler exists, nothing runs after the report.
            previous?.uncaughtException(t, e)
        }
    }

    val prefs: Prefs by lazy { Prefs(this) }
    /**
     * Api takes prefs, so the first access to api also creates Prefs if it doesn't exist yet.
     */
    val api: Api by lazy { Api(prefs) }
    val vpn: Vpn by lazy { Vpn(this) }
}
