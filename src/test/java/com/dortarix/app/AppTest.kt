/*
 * Jobs of the app run through MainActivity as the launcher starts it, against the backend
 * stand-in, with the error paths those jobs rest on.
 */
package com.dortarix.app

import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.dortarix.server.BackendServer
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * Every wait goes through Harness.until, which idles the main looper in 100 ms steps and fails
 * with an AssertionError after 10 seconds of wall time unless a longer limit is passed. Clicks and
 * dialogs therefore only take effect once a wait drives the looper.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val h = Harness()

    @After
    fun stop() = h.stop()

    /** Signs in through the app's Api before the launch, as a returning user. */
    private fun launchAs(email: String, password: String): MainActivity {
        // runBlocking returns only after the sign-in call has finished. The activity then starts
        // from a signed-in session instead of requesting a guest.
        runBlocking { h.app.api.login(email, password, null) }
        return launchMain()
    }

    /** Launches and waits until the account and the location are known, as a user would before tapping. */
    private fun launchMain(): MainActivity = h.launch().also { a ->
        h.until { a.text(R.id.account_line).isNotEmpty() && a.text(R.id.loc_name).let { it.isNotEmpty() && it != "Choose a location" } }
    }

    /**
     * This waits for any dialog and then casts the newest one. If no dialog appears, the test
     * fails by timeout. If the newest dialog is not an AlertDialog, the cast throws.
     */
    private fun dialog(): AlertDialog {
        h.until { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * performClick runs the click listener at once. Anything the listener posts still needs a
     * Harness.until before its result can be read.
     */
    private fun click(a: MainActivity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * The expected text is compared whole, so the spacing around the middle dot must match the
     * app's text exactly.
     */
    private val guestLine = "Guest account  ·  Free time only"

    /** A guest opens the menu under Sign in and picks an item (0 save, 1 sign in). */
    private fun guestMenu(item: Int): MainActivity {
        val a = launchMain()
        click(a, R.id.settings_button)
        // The row view is passed as null, so this relies on the list's item listener using only
        // the position.
        dialog().listView.performItemClick(null, item, item.toLong())
        h.until { a.shown(R.id.login_button) }
        return a
    }

    private fun submit(a: MainActivity, email: String, password: String, totp: String = "") {
        a.findViewById<EditText>(R.id.email).setText(email)
        a.findViewById<EditText>(R.id.password).setText(password)
        // The code field defaults to empty. The backend treats an empty totp as missing and
        // answers totp_required, not invalid_totp.
        a.findViewById<EditText>(R.id.totp).setText(totp)
        click(a, R.id.login_button)
        // A request is taken to be over when the button is enabled again. After this, the error
        // text or the account line can be read.
        h.until { a.findViewById<Button>(R.id.login_button).isEnabled }
    }

    /** Taps Connect as a user who granted the VPN consent before, and waits for the outcome. */
    private fun connect(a: MainActivity): String {
        // A null result makes VpnService.prepare report consent as already granted, so no consent
        // screen is started.
        ShadowVpnService.setPrepareResult(null)
        click(a, R.id.connect_button)
        // Both titles end the wait, so a failed connect is returned as a value that the test
        // compares, rather than as a timeout.
        h.until { a.text(R.id.status_title).let { it == "Connected" || it == "Couldn't connect" } }
        return a.text(R.id.status_title)
    }

    @Test
    fun crashReportShowsOnceOnNextStart() {
        h.app.crashFile.writeText("java.lang.IllegalStateException: boom")
        val a = h.launch()
        val d = dialog()
        assertTrue(d.isShowing)
        // The report must be dismissed with the negative button, and the file must then be gone,
        // so the report does not show again on the next start.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        h.until { a.shown(R.id.main_view) }
        assertFalse(h.app.crashFile.exists())
    }

    @Test
    fun engineThatDiedWhileStartingIsReported() {
        // A leftover marker file makes the launch show a dialog. The launch must also delete the
        // marker.
        File(h.app.filesDir, "engine_starting").writeText("1")
        h.launch()
        assertTrue(dialog().isShowing)
        assertFalse(File(h.app.filesDir, "engine_starting").exists())
    }

    @Test
    fun guestStartsAndAStaleTokenGetsANewGuest() {
        // The backend answers 401 to any token it did not issue in this run. The app must replace
        // the old token with a new guest token.
        h.app.prefs.token = "stale"
        val a = launchMain()
        assertEquals(guestLine, a.text(R.id.account_line))
        assertNotEquals("stale", h.app.prefs.token)
    }

    @Test
    fun aPressWhileTheScreenArrivesLeavesTheButtonShown() {
        val a = guestMenu(1)
        click(a, R.id.login_back)
        val button = a.findViewById<View>(R.id.connect_button)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // A press that is cancelled while the main screen animates back must still leave the
        // button at full alpha, with no offset and no scale.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        h.until { button.alpha == 1f && button.translationY == 0f && button.scaleX == 1f }
    }

    @Test
    fun signInAsksForTheCodeOfATwoStepAccount() {
        val a = guestMenu(1)
        // Empty fields are refused by the app itself; the backend's message for a failed login is
        // a different text.
        submit(a, "", "")
        assertEquals("Enter your email and password.", a.text(R.id.login_error))
        // The backend answers totp_required for this account, and the code field must then be
        // shown.
        submit(a, "guarded@dortarix.test", "two-steps")
        assertTrue(a.shown(R.id.totp_group))
        // The code is computed at the current 30-second step with the backend's own function. The
        // backend also accepts the step before and the step after, so a step boundary crossed
        // before submit still passes.
        val code = BackendServer.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 30_000)
        submit(a, "guarded@dortarix.test", "two-steps", code)
        h.until { a.text(R.id.account_line) == "guarded@dortarix.test  ·  Free account" }
    }

    @Test
    fun savingTheGuestAccountNeedsANewEmail() {
        val a = guestMenu(0)
        // claim rejects an email that any user already has, ignoring case, with 409 email_taken.
        // The app shows that message unchanged.
        submit(a, "calm@dortarix.test", "long-enough")
        assertEquals("That email already has an account. Sign in instead.", a.text(R.id.login_error))
        // This email is unused and the password has at least 8 characters, so claim turns the
        // guest into a saved account.
        submit(a, "new@dortarix.test", "long-enough")
        h.until { a.text(R.id.account_line) == "new@dortarix.test  ·  Free account" }
    }

    @Test
    fun connectShowsTheTunnelAndKeepsTheDeviceKey() {
        val a = launchAs("calm@dortarix.test", "still-water")
        assertEquals("Connected", connect(a))
        h.until { a.text(R.id.stat_ip).isNotEmpty() && a.shown(R.id.stat_ip) }
        // The key is read after the first connect. The check after reconnecting shows that
        // disconnecting keeps the device key.
        val key = h.app.prefs.privateKey
        click(a, R.id.connect_button)
        h.until { a.text(R.id.status_title) == "Disconnected" }
        assertEquals("Connected", connect(a))
        assertEquals(key, h.app.prefs.privateKey)
    }

    @Test
    fun aTunnelThatDropsIsReportedLost() {
        val a = launchAs("calm@dortarix.test", "still-water")
        connect(a)
        // The tunnel is brought down from outside the UI. The app must report this as lost, not as
        // an ordinary disconnect.
        runBlocking { h.app.vpn.down() }
        h.until { a.text(R.id.status_title) == "Connection lost" }
    }

    @Test
    fun aFullDeviceListOffersManageDevices() {
        runBlocking {
            h.app.api.login("calm@dortarix.test", "still-water", null)
            // Two fresh public keys are registered for location 2 before launch. The test relies
            // on these filling the seeded plan's device limit, so the app's own new key gets 403
            // device_limit together with an account URL.
            repeat(2) { h.app.api.connect(2, Vpn.publicFrom(Vpn.newKeyPair().first)) }
        }
        val a = launchMain()
        assertEquals("Couldn't connect", connect(a))
        assertEquals("Manage devices", a.text(R.id.banner_action))
    }

    @Test
    fun threeAdsUnlockFreeTime() {
        val a = launchMain()
        h.until { a.shown(R.id.free_button) }
        // Each tap must first disable the button and then enable it again before the next tap.
        // This makes the three ads play one after another.
        repeat(3) {
            h.until { a.findViewById<Button>(R.id.free_button).isEnabled }
            click(a, R.id.free_button)
            h.until { !a.findViewById<Button>(R.id.free_button).isEnabled }
        }
        // The stub reports each reward from a background thread, and the backend counts each
        // transaction once, up to ads_required. This wait therefore has a 20-second limit.
        h.until(20) { a.text(R.id.free_title) == "Free time is on" }
        assertEquals("Free time unlocked. Tap Connect.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsShowTheAccountAndSignOutStartsANewGuest() {
        val a = launchAs("calm@dortarix.test", "still-water")
        click(a, R.id.settings_button)
        assertEquals("calm@dortarix.test", a.text(R.id.set_email))
        // The signed-in test account is expected to carry an active subscription, which shows as a
        // Plus plan line.
        assertTrue(a.text(R.id.set_plan).startsWith("Plus · until"))
        click(a, R.id.set_signout)
        h.until { a.text(R.id.account_line) == guestLine }
    }

    @Test
    fun requiredUpdateBlocksConnect() {
        runBlocking { h.app.api.login("calm@dortarix.test", "still-water", null) }
        // data is the backend's live state, so the higher minimum applies to the very next
        // request. Every route except config and ad verification then answers 426 update_required.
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
        // Position and item id differ here. The saved lastServer of 2 matches the id passed on the
        // second pick, not that pick's position.
        list.performItemClick(null, 2, 3)
        assertEquals("Amsterdam Free", a.text(R.id.loc_name))
        list.performItemClick(null, 1, 2)
        assertEquals("Frankfurt", a.text(R.id.loc_name))
        assertEquals(2, h.app.prefs.lastServer)
    }

    @Test
    fun usedUpFreeTimeSaysComeBackTomorrow() {
        // With zero unlocks per day, a fresh guest's first daily record starts with unlocks_left
        // at 0.
        h.server.data.getJSONObject("free").put("unlocks_per_day", 0)
        val a = launchMain()
        h.until { a.text(R.id.free_button) == "Come back tomorrow" }
        assertFalse(a.findViewById<Button>(R.id.free_button).isEnabled)
    }

    @Test
    fun prefsFallBackToAPlainStoreThatLasts() {
        // The first write is expected to switch Prefs to the plain store. A second Prefs instance
        // must then read the same value.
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
