/*
 * Jobs of the app run through MainActivity as the launcher starts it, against the backend
 * stand-in, with the error paths those jobs rest on.
 */
package com.dortarix.app

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val h = Harness()

    @After
    fun stop() = h.stop()

    /** Signs in through the app's Api before the launch, as a returning user. */
    private fun launchAs(email: String, password: String): MainActivity {
        runBlocking { h.app.api.login(email, password, null) }
        return launchMain()
    }

    private fun launchMain(): MainActivity = h.launch().also { a -> h.until { a.text(R.id.loc_name) != "Choose a location" } }

    private fun dialog(): AlertDialog {
        h.until { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun click(a: MainActivity, id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun crashReportShowsOnceOnNextStart() {
        h.app.crashFile.writeText("java.lang.IllegalStateException: boom")
        val a = h.launch()
        val d = dialog()
        assertTrue(d.isShowing)
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        h.until { a.shown(R.id.main_view) }
        assertFalse(h.app.crashFile.exists())
    }

    @Test
    fun engineThatDiedWhileStartingIsReported() {
        File(h.app.filesDir, "engine_starting").writeText("1")
        h.launch()
        assertTrue(dialog().isShowing)
        assertFalse(File(h.app.filesDir, "engine_starting").exists())
    }

    @Test
    fun guestStartsAndAStaleTokenGetsANewGuest() {
        h.app.prefs.token = "stale"
        val a = launchMain()
        assertEquals("Guest account  ·  Free time only", a.text(R.id.account_line))
        assertNotEquals("stale", h.app.prefs.token)
    }

    @Test
    fun requiredUpdateBlocksConnect() {
        runBlocking { h.app.api.login("calm@dortarix.test", "still-water", null) }
        h.server.data.getJSONObject("config").put("min_version", "2.0.0").put("latest_version", "2.0.0")
        val a = h.launch()
        h.until { a.text(R.id.banner_action) == "Update now" }
        assertFalse(a.findViewById<Button>(R.id.connect_button).isEnabled)
    }

    @Test
    fun chosenLocationPersistsAndUnavailableOnesAreSkipped() {
        val a = launchAs("calm@dortarix.test", "still-water")
        val list = a.findViewById<ListView>(R.id.loc_list)
        assertEquals(3, list.adapter.count)
        click(a, R.id.location_card)
        list.performItemClick(null, 2, 3)
        assertEquals("Amsterdam Free", a.text(R.id.loc_name))
        list.performItemClick(null, 1, 2)
        assertEquals("Frankfurt", a.text(R.id.loc_name))
        assertEquals(2, h.app.prefs.lastServer)
    }

    @Test
    fun usedUpFreeTimeSaysComeBackTomorrow() {
        h.server.data.getJSONObject("free").put("unlocks_per_day", 0)
        val a = launchMain()
        h.until { a.text(R.id.free_button) == "Come back tomorrow" }
        assertFalse(a.findViewById<Button>(R.id.free_button).isEnabled)
    }

    @Test
    fun prefsFallBackToAPlainStoreThatLasts() {
        Prefs(h.app).token = "kept"
        assertTrue(h.app.getSharedPreferences("zen_plain", 0).getBoolean("use_plain", false))
        assertEquals("kept", Prefs(h.app).token)
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun wideScreensPutControlsBesideTheHero() {
        val a = launchMain()
        assertEquals(LinearLayout.HORIZONTAL, a.findViewById<LinearLayout>(R.id.main_body).orientation)
    }
}
