/*
 * Runs the whole app from one activity: a loading, a sign-in and a main screen are switched by
 * visibility, and location and settings panels slide over the main one. Launch shows any saved
 * crash text, then starts a guest session or resumes the stored one, fetches account and config,
 * loads servers and pings them in the background. Connecting asks for system VPN consent, gets
 * tunnel settings from the API for a locally kept key, and raises the tunnel. The shared connected
 * and busy flags feed renderState, while a ticker coroutine counts down free time, updates the
 * connection timer and traffic counters, and notices a dropped tunnel.
 */
package com.dortarix.app

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.net.InetAddress
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every mutable field below is read and written from UI callbacks and lifecycleScope coroutines,
 * which run on the main thread. Only the ping lookups run on the IO dispatcher, and their results
 * are assigned back on main.
 */
class MainActivity : AppCompatActivity() {

    // ---- State ----
    private enum class Screen { LOADING, LOGIN, MAIN }

    /**
     * These getters look the values up again on each access, so they read whatever the application
     * object currently holds.
     */
    private val app get() = application as ZenApp
    internal val api get() = app.api
    private val prefs get() = app.prefs
    internal val vpn get() = app.vpn

    /**
     * Null until an account fetch or login returns a user. Its guest flag and subscription decide
     * the settings menu, the trial card, the mood and auto-connect.
     */
    private var user: User? = null
    private var config: AppConfig? = null
    private var servers: List<Server> = emptyList()
    private var selected: Server? = null
    /**
     * connected and busy together choose the orb state and the button label in renderState. busy
     * covers both connecting and disconnecting.
     */
    private var connected = false
    private var busy = false
    /**
     * Set by applyConfig or gate. It disables Connect unless already connected, blocks
     * auto-connect, and stops loadServers from clearing a banner.
     */
    private var updateRequired = false
    /**
     * Holds the single live connect attempt: startConnect cancels the previous one before
     * launching, and toggle cancels it while busy.
     */
    private var connectJob: Job? = null
    /**
     * Wall-clock start of the elapsed timer. When onResume or enterMain adopts a tunnel that was
     * already up, this is set to that moment, so the timer counts from then.
     */
    private var connectedAtMs = 0L
    /**
     * Target of the banner button. When it is null, the same button acts as Retry and reloads the
     * servers.
     */
    private var bannerUrl: String? = null

    /**
     * screen() resets this to false whenever another screen is shown, so each return to main
     * replays the entrance.
     */
    private var mainShown = false // entrance already played since arriving at main

    /**
     * Chooses between api.claim and api.login in doLogin, and picks the login button texts.
     */
    private var loginSave = false // login screen converting a guest, not signing in
    // free — one-location trial (owned by MainActivity)
    private var free: FreeStatus? = null
    /**
     * 0 means no running session. Example: sessionSecondsLeft 300 received at now = 1,000,000 ms
     * gives 1,300,000. The ticker zeroes it when that time passes.
     */
    private var freeEndsAt = 0L // local expiry of the free session (ticks down)
    /**
     * While true, renderFreeCard leaves the unlock button's text and enabled state alone, and
     * watchAd refuses a second tap.
     */
    private var freeBusy = false // an ad or unlock is in flight
    /**
     * setHero may overwrite the status title only while it still shows this value, "Disconnected"
     * or "Free time ended".
     */
    private var heroTitle: String? = null // hero status the trial controls (not tunnel state)
    private var pulse: ObjectAnimator? = null // gentle CTA pulse
    private var loadPulse: ObjectAnimator? = null // gentle logo pulse on the loading screen
    /**
     * Once prepare succeeds it is never retried. A failed prepare leaves this false, so the next
     * tap tries again.
     */
    private var adsReady = false // Mobile Ads SDK already initialized this session

    // System VPN consent: connect once granted, otherwise explain why it's needed.
    private val vpnPermission: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == RESULT_OK) {
                // VpnService.prepare now returns null, so startConnect goes straight on to launch
                // the connect coroutine.
                startConnect()
            } else {
                // setIdle also clears busy and re-renders, so the orb and button return to their
                // idle look.
                setIdle("Permission needed", "DortaRix needs permission to create a VPN connection on this device.")
            }
        }

    /**
     * The result is ignored: the app works either way, and notifications are only shown if
     * granted.
     */
    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // ---- Views ----
    private lateinit var adapter: LocationAdapter

    /**
     * Generic findViewById whose type comes from the call site. Asking for the wrong view type
     * throws when the result is used.
     */
    private fun <T : View> id(i: Int): T = findViewById(i)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before wire and arrange, because both look up views from this layout.
        setContentView(R.layout.activity_main)
        wire()
        arrange()
        // Ask for the notification permission (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Owns the ticker: it runs while we're STARTED and is cancelled when we
        // drop below it.
        lifecycleScope.launch {
            // ticker never returns on its own. repeatOnLifecycle cancels it on stop and starts a
            // fresh one on start, so its seconds counter restarts each time.
            repeatOnLifecycle(Lifecycle.State.STARTED) { ticker() }
        }

        // Reading this deletes the crash file, so a second call in the same launch would return
        // null.
        val crash = previousCrash()
        if (crash != null) {
            // While the dialog is up, init has not started yet. The loading screen and network
            // calls begin only when it is dismissed, by either button or by back.
            AlertDialog.Builder(this)
                .setTitle("DortaRix closed unexpectedly")
                .setMessage(
                    "Sorry about that. If it happens again, please send these " +
                    "details to support.\n\n" + crash.take(1800)
                )
                .setPositiveButton("Copy details") { _, _ ->
                    getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("DortaRix crash", crash))
                    // The clipboard receives the full crash text, while the dialog shows only the
                    // first 1800 characters.
                    Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Close", null)
                .setOnDismissListener { lifecycleScope.launch { init() } }
                .show()
        } else {
            // Without a crash report the boot starts at once.
            lifecycleScope.launch { init() }
        }
    }

    // Surfaces a crash (or a tunnel that died last launch) for this session,
    // then clears it so it shows once.
    private fun previousCrash(): String? {
        // The file is deleted even when reading fails. In that case null is returned and no dialog
        // appears for that crash.
        val f = app.crashFile
        return if (f.exists()) {
            // A crash file must never itself crash the launch.
            val text = try { f.readText() } catch (e: Exception) { null }
            // Deleting right after the read makes the report show on one launch only.
            f.delete(); text
        } else if (vpn.crashedLastTime) {
            // No crash file: the VPN engine stopped while starting last time.
            "The VPN engine stopped while starting on this device " +
                "(${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}, " +
                "${Build.SUPPORTED_ABIS.firstOrNull()}). Some emulators can't run it; a real phone usually can."
        } else null
    }

    /**
     * Reconciles the flags with vpn.isUp after the app returns to the foreground. Timers stay with
     * the ticker.
     */
    override fun onResume() {
        super.onResume()
        // Only reconcile UI; the ticker owns all timer work.
        if (connected && !vpn.isUp) {
            // connected is cleared before renderState, so the orb and button switch to off before
            // setIdle writes the status text.
            connected = false
            renderState()
            setIdle("Connection lost", "The tunnel stopped.")
        } else if (user != null && !connected && !busy && vpn.isUp) {
            // The tunnel is up but the UI doesn't know it (e.g. the app was
            // reopened): show Connected with a fresh timer.
            connected = true
            // The real start time of the tunnel is unknown here, so the timer restarts from zero.
            connectedAtMs = System.currentTimeMillis()
            renderState()
        }
    }

    // =====================================================================
    // Wiring
    // =====================================================================

    private fun wire() {
        // Registers every click handler once. Rotation recreates the activity, so none of this
        // runs twice on the same views.
        adapter = LocationAdapter()
        id<ListView>(R.id.loc_list).adapter = adapter
        id<ListView>(R.id.loc_list).setOnItemClickListener { _, _, position, _ ->
            val server = servers[position]
            // Rows marked unavailable are shown dimmed and ignore taps, so selected is never set
            // to them from the list.
            if (!server.available) return@setOnItemClickListener
            selected = server
            // Persisted so loadServers can restore this choice on the next launch.
            prefs.lastServer = server.id
            // Closes both panels with the slide animation.
            show() // back to the hero
            renderSelected()
            // While connected, startConnect runs a fresh connect() to the new server without a
            // separate disconnect step.
            if (connected) startConnect() // switch server live
        }

        // Both the button and the keyboard's Done action call doLogin. Returning true consumes
        // Done so the keyboard action stops there.
        id<Button>(R.id.login_button).setOnClickListener { doLogin() }
        id<EditText>(R.id.password).setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { doLogin(); true } else false
        }
        // Both links are paths under the API base URL, opened in an external viewer by open().
        id<Button>(R.id.forgot).setOnClickListener { open("${api.baseUrl}/forgot") }
        id<Button>(R.id.register).setOnClickListener { open("${api.baseUrl}/register") }

        // Tactile press feedback on the primary controls.
        id<View>(R.id.orb).pressable(0.93f)
        id<View>(R.id.connect_button).pressable(0.97f)
        id<View>(R.id.location_card).pressable(0.975f)
        // The numbers are the per-control values handed to pressable.
        id<View>(R.id.settings_button).pressable(0.92f)
        // The free-unlock CTA stops its pulse on press; the card is re-rendered
        // shortly after release.
        id<View>(R.id.free_button).pressable(0.965f,
            { setPulse(on = false) },
            { id<View>(R.id.free_button).postDelayed({ renderFree() }, 480) },
        )

        // The orb and the connect button share one handler, so they always do the same thing in
        // every state.
        id<OrbView>(R.id.orb).setOnClickListener { toggle() }
        id<Button>(R.id.connect_button).setOnClickListener { toggle() }
        id<Button>(R.id.free_button).setOnClickListener { watchAd() }
        id<View>(R.id.location_card).setOnClickListener {
            // With no servers, for example after a failed first load, the card retries the load
            // instead of opening an empty list.
            if (servers.isEmpty()) lifecycleScope.launch { loadServers() } else show(locations = true)
        }
        id<Button>(R.id.banner_action).setOnClickListener {
            // With a URL set (update, manage devices) the button opens it. Otherwise it behaves as
            // Retry.
            bannerUrl?.let { url -> open(url) } ?: lifecycleScope.launch { loadServers() }
        }
        id<Button>(R.id.loc_back).setOnClickListener { show() }
        id<Button>(R.id.loc_refresh).setOnClickListener { lifecycleScope.launch { loadServers() } }
        id<Button>(R.id.settings_button).setOnClickListener {
            // Guests get a choice between saving the account and signing in, instead of the
            // settings panel.
            if (user?.guest == true) guestMenu() else { renderAccount(); show(settings = true) }
        }
        // This button is only visible when a user exists (see showLogin), so it returns to a main
        // screen that already has an account behind it.
        id<Button>(R.id.login_back).setOnClickListener { screen(Screen.MAIN) }
        id<Button>(R.id.set_back).setOnClickListener { show() }
        id<Button>(R.id.set_account).setOnClickListener {
            // Uses the account URL from config when present, else a path under the API base URL.
            open(config?.accountUrl ?: "${api.baseUrl}/account")
        }
        id<Button>(R.id.set_vpn).setOnClickListener {
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        }
        id<Button>(R.id.set_signout).setOnClickListener { lifecycleScope.launch { signOut() } }
        // The version shown here is the same VERSION_NAME that applyConfig compares against the
        // server's versions.
        id<TextView>(R.id.set_version).text =
            "DortaRix for Android ${BuildConfig.VERSION_NAME}\nPowered by WireGuard®. Your private key never leaves this device."
    }

    // =====================================================================
    // Responsive layout — phones + tablets
    // =====================================================================
    //
    // Runs once in onCreate; rotation recreates the Activity.

    /** Orb size + the column layouts an Activity has no XML hook for. */
    private fun arrange() {
        val cfg = resources.configuration
        val density = resources.displayMetrics.density
        val width = cfg.screenWidthDp
        // Counts as a tablet only when at least 600 dp wide and wider than tall, so a tall tablet
        // in portrait uses the phone layout.
        val tablet = width >= 600 && width > cfg.screenHeightDp

        // The orb's maximum size follows the height left for the hero.
        id<OrbView>(R.id.orb).setMaxSize(d(density, (cfg.screenHeightDp - 242 - (if (tablet) 0 else 200)).coerceIn(110, 260)))

        // Hero ↔ controls. Phone: stacked (hero takes the leftover height).
        // Wide landscape: side by side, hero on the left, controls on the right.
        id<LinearLayout>(R.id.main_body).orientation =
            if (tablet) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // Weight 1 with zero size along the body's axis lets the hero take all leftover space:
        // width on tablets, height on phones.
        id<View>(R.id.hero).layoutParams =
            if (tablet) LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
            else LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        id<View>(R.id.controls).apply {
            if (tablet) {
                layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                setPadding(d(density, 12), 0, d(density, 32), d(density, 20))
            } else {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                // centrePad centres a column of at most maxDp: (width - maxDp) / 2, but never
                // below minDp. Example: 400 dp wide with max 520 gives -60, so 20 dp. 900 dp wide
                // gives 190 dp per side. Both are then converted to pixels.
                setPadding(centrePad(width, density, 520, 20), 0, centrePad(width, density, 520, 20), d(density, 20))
            }
        }
        // Centred columns with a minimum side padding.
        id<View>(R.id.login_column).apply {
            setPadding(centrePad(width, density, 440, 32), paddingTop, centrePad(width, density, 440, 32), paddingBottom)
        }
        // Drop the login's top spacer on short screens.
        id<View>(R.id.login_top).layoutParams.height = d(density, if (cfg.screenHeightDp < 520) 0 else 40)
        id<View>(R.id.settings_column)
            .setPadding(centrePad(width, density, 560, 0), 0, centrePad(width, density, 560, 0), 0)
        id<ListView>(R.id.loc_list).apply {
            setPadding(centrePad(width, density, 560, 16), paddingTop, centrePad(width, density, 560, 16), paddingBottom)
        }
    }

    /** The horizontal inset that centres a column of [maxDp] on this screen. */
    private fun centrePad(widthDp: Int, density: Float, maxDp: Int, minDp: Int): Int =
        (max(minDp.toFloat(), (widthDp - maxDp) / 2f) * density).toInt()

    /**
     * Converts dp to pixels, truncating toward zero. Example: 3 dp at density 2.625 is 7.875,
     * stored as 7.
     */
    private fun d(density: Float, dp: Int): Int = (dp * density).toInt()

    /**
     * Exactly one of the three screens is visible after this call.
     */
    private fun screen(s: Screen) {
        id<View>(R.id.loading_view).visibility = if (s == Screen.LOADING) View.VISIBLE else View.GONE
        id<View>(R.id.login_view).visibility = if (s == Screen.LOGIN) View.VISIBLE else View.GONE
        id<View>(R.id.main_view).visibility = if (s == Screen.MAIN) View.VISIBLE else View.GONE
        // Closes both panels instantly, so no overlay is left open behind the next screen.
        if (s != Screen.MAIN) show(animated = false) // don't carry an overlay across screens
        // Subtle breathing on the loading logotype while we sign in / resume the
        // session. Cancelled the moment we leave the loading screen so no
        // animator lingers behind the main UI.
        if (s == Screen.LOADING) {
            // The guard keeps one animator when LOADING is shown again, for example when signOut
            // calls init.
            if (loadPulse?.isRunning != true) {
                loadPulse = ObjectAnimator.ofPropertyValuesHolder(
                    id<View>(R.id.loading_logo),
                    PropertyValuesHolder.ofFloat("scaleX", 0.94f, 1.08f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.94f, 1.08f),
                    PropertyValuesHolder.ofFloat("alpha", 0.65f, 1f),
                ).apply {
                    // 1100 ms each way with REVERSE, so one full in-and-out breath takes 2.2 s.
                    duration = 1100
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            }
        } else {
            // Cancelling leaves the logo's scale and alpha wherever the animation stopped. That is
            // harmless here because the loading view is hidden at the same time.
            loadPulse?.cancel()
            loadPulse = null
        }
        // Arriving at the main screen plays the entrance once per arrival.
        if (s == Screen.MAIN && !mainShown) {
            mainShown = true
            enterAnimation()
        }
        // Leaving main re-arms the entrance for the next arrival.
        if (s != Screen.MAIN) mainShown = false
    }

    /**
     * Staggered entrance for the main screen: the hero fades up, the orb
     * springs to size, then the cards slide up in sequence.
     */
    private fun enterAnimation() {
        // Offsets are scaled by density so the motion covers the same physical distance on every
        // screen.
        val density = resources.displayMetrics.density

        // Hero (logo + headline): a soft fade-up.
        id<View>(R.id.hero).run {
            // Cancelling first lets a replay start from the reset values instead of fighting an
            // animation still running.
            animate().cancel()
            alpha = 0f
            translationY = 28f * density
            animate().alpha(1f).translationY(0f)
                .setDuration(700).setInterpolator(DecelerateInterpolator(2.2f)).start()
        }

        // The orb springs to size with an overshoot.
        id<View>(R.id.orb).run {
            animate().cancel()
            scaleX = 0.7f; scaleY = 0.7f
            animate().scaleX(1f).scaleY(1f)
                .setDuration(950).setInterpolator(OvershootInterpolator(1.7f)).start()
        }

        // Cards slide up behind the orb in sequence.
        intArrayOf(R.id.location_card, R.id.free_card, R.id.connect_button, R.id.account_line)
            .forEachIndexed { i, viewId ->
                id<View>(viewId).run {
                    // Each card first gets its start values, then a delay of 180 ms plus 90 ms per
                    // index: 180, 270, 360 and 450 ms for the four views.
                    animate().cancel()
                    alpha = 0f
                    translationY = 40f * density
                    animate().alpha(1f).translationY(0f)
                        .setStartDelay(180L + i * 90L)
                        .setDuration(600).setInterpolator(DecelerateInterpolator(2f)).start()
                }
            }
    }

    /**
     * With defaults, both panels close. Callers pass at most one true, so a single panel is open
     * at a time.
     */
    private fun show(locations: Boolean = false, settings: Boolean = false, animated: Boolean = true) {
        slideVisible(id(R.id.locations_view), locations, animated)
        slideVisible(id(R.id.settings_view), settings, animated)
    }

    /** The ambient backdrop mirrors the session: calm at rest, a connected mood
     *  while connected, a distinct mood ONLY when the free session has ended.
     *  Idempotent. */
    private fun updateMood() {
        // freeEndsAt is 0 whenever no session is running. trialEnded therefore also holds for an
        // unsubscribed user with free time enabled who has not unlocked a session.
        val f = free
        val trialEnded = f != null && f.enabled && user?.subscription == null &&
            freeEndsAt <= System.currentTimeMillis()
        // Connected outranks the ended-trial mood.
        val mood = when {
            connected -> AuroraView.ON
            trialEnded -> AuroraView.FREE
            else -> AuroraView.IDLE
        }
        id<AuroraView>(R.id.aurora).mood = mood
    }

    @Deprecated("Back handling")
    override fun onBackPressed() {
        // Back closes an open panel first. Only with no panel open does it fall through to the
        // default, which finishes the activity.
        when {
            id<View>(R.id.locations_view).visibility == View.VISIBLE -> show()
            id<View>(R.id.settings_view).visibility == View.VISIBLE -> show()
            else -> super.onBackPressed()
        }
    }

    private fun open(url: String?) {
        // Null or blank URLs are ignored, so callers may pass unchecked config values.
        if (url.isNullOrBlank()) return
        // A failure, such as no app able to handle the link, is swallowed and nothing opens.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    // =====================================================================
    // Boot
    // =====================================================================

    internal suspend fun init() {
        // Every boot, including the one after signOut, passes through the loading screen and its
        // pulse.
        screen(Screen.LOADING)
        // Load prefs off the main thread.
        withContext(Dispatchers.IO) { app.prefs }
        // No stored token takes the guest route. A stored token goes to enterMain, which itself
        // falls back to a guest start on a 401.
        if (prefs.token.isNullOrEmpty()) {
            startAsGuest()
        } else {
            enterMain()
        }
    }

    /** Start as a guest on this device. Falls back to sign-in when that fails
     *  (e.g. this device already uses a real account). */
    private suspend fun startAsGuest() {
        try {
            // On success enterMain loads the account, servers and trial status.
            api.guest(deviceId())
            enterMain()
        } catch (e: ApiException) {
            // Config is fetched here so the login screen's links can use it. Its failure is
            // ignored.
            try { config = api.config() } catch (_: ApiException) {}
            // has_account is expected for a device tied to a real account, so the login screen
            // opens with no error text.
            showLogin(if (e.code == "has_account") null else e.message)
        }
    }

    /**
     * Stable per-device id tying the guest to this device. Prefers ANDROID_ID;
     * falls back to a random id persisted to app storage.
     */
    private fun deviceId(): String {
        // ANDROID_ID is used only when it is at least eight characters long.
        val hw = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.length >= 8 }
        if (hw != null) return hw
        val store = getSharedPreferences("zen_device", Context.MODE_PRIVATE)
        // The first call without a usable ANDROID_ID creates a UUID and stores it with apply().
        // Later calls read the same value back.
        return store.getString("id", null) ?: UUID.randomUUID().toString()
            .also { store.edit().putString("id", it).apply() }
    }

    /**
     * Server errors we translate to calm guidance rather than showing raw.
     * Returns the text for [e]'s code, else its own message or [fallback].
     */
    private fun plain(e: ApiException, fallback: String = ""): String = when (e.code) {
        "location_not_in_plan" -> "Free time is only available on the free location."
        "daily_limit" -> "You've used all of today's free time. Come back tomorrow."
        "no_subscription" -> "Your free time has run out. Watch ads for more free time."
        else -> e.message ?: fallback
    }

    /** Guest menu: save this guest account, or sign in to an existing one. */
    private fun guestMenu() {
        // Item 0 opens the login screen in save mode (claim). Item 1 opens the normal sign-in.
        val options = arrayOf("Save my account (keep my free time)", "Sign in to an existing account")
        AlertDialog.Builder(this)
            .setTitle("You're using DortaRix as a guest")
            .setItems(options) { _, which ->
                if (which == 0) showLogin(save = true) else showLogin(save = false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Runs after a guest start, a claim, a login, or init with a token. Auto-connect at the end
     * requires a subscription, so guests and trial users never auto-connect. It also runs after a
     * failed account fetch, using the user known before.
     */
    private suspend fun enterMain() {
        // The main screen appears before any network call, so the UI is up while the account
        // loads.
        screen(Screen.MAIN)
        // If the tunnel is still up, restore that state (and the live timer)
        // instead of showing "Disconnected".
        if (vpn.isUp) { connected = true; connectedAtMs = System.currentTimeMillis() }
        // Shows the restored or default state right away, before the account fetch.
        renderState()

        try {
            // Returns the user and config together.
            val (me, cfg) = api.me()
            user = me; config = cfg
            // applyConfig runs before loadServers, so updateRequired and the banner are set before
            // the Retry check there.
            applyConfig()
            renderAccount()
            // refreshFree runs after this so the trial card reflects the freshly loaded user.
            loadServers() // also picks the default location for the hero
            refreshFree()
        } catch (e: ApiException) {
            // A 401 wipes the stored session and starts again as a guest. update_required blocks
            // connecting. Maintenance gets a banner without a button. Anything else gets a Retry
            // banner, whose button reloads the servers because no URL is given.
            if (e.status == 401) { clearSession(); startAsGuest() }
            else if (e.code == "update_required") gate(e)
            else if (e.code == "maintenance") setBanner(e.message ?: "", "warn")
            else setBanner(e.message ?: "Can't reach the server.", "warn", "Retry")
        }

        // Auto-connect if the user opted in and we're not already up.
        if (prefs.autoConnect && !connected && selected != null && !updateRequired &&
            user?.subscription != null
        ) startConnect()
    }

    /**
     * error null or empty hides the error line. save switches every text and link on the screen
     * between the claim and sign-in variants.
     */
    private fun showLogin(error: String? = null, save: Boolean = false) {
        loginSave = save
        screen(Screen.LOGIN)
        // When saving a guest account, never prefill a previous session's email.
        id<EditText>(R.id.email).setText(if (save) "" else prefs.email ?: "")
        id<EditText>(R.id.password).setText("")
        // "Save your account" when invoked from a guest; the normal sign-in
        // doorway otherwise.
        id<TextView>(R.id.login_title).text = if (save) "Save your account" else "Welcome back"
        id<TextView>(R.id.login_sub).text = if (save)
            "Add an email and password to sign in on other devices. Your free time stays with you."
        else "Sign in to find your calm."
        id<Button>(R.id.login_button).text = if (save) "Save account" else "Sign in"
        id<View>(R.id.terms_note).visibility = if (save) View.VISIBLE else View.GONE
        // Forgot-password and register links make no sense when claiming a guest account, so they
        // are hidden.
        id<View>(R.id.forgot).visibility = if (save) View.GONE else View.VISIBLE
        id<View>(R.id.register).visibility = if (save) View.GONE else View.VISIBLE
        // Back is only available when there's somewhere to go back to.
        id<View>(R.id.login_back).visibility = if (user != null) View.VISIBLE else View.GONE
        id<TextView>(R.id.login_error).apply {
            text = error ?: ""
            visibility = if (error.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Leaves config, servers and selection in place. Only the session, the connection flags and
     * the trial state are reset.
     */
    private suspend fun clearSession() {
        // Errors from down() are ignored so the session is always cleared.
        try { if (vpn.isUp) vpn.down() } catch (_: Exception) {}
        // Reset connection state too, so sign-out never leaves a half-connected UI.
        connected = false; busy = false
        // A null token makes the next init take the guest route.
        prefs.token = null; user = null
        free = null; freeEndsAt = 0
        renderState()
    }

    private fun doLogin() {
        val email = id<EditText>(R.id.email).text.toString().trim()
        val password = id<EditText>(R.id.password).text.toString()
        val totp = id<EditText>(R.id.totp).text.toString().trim()
        val err = id<TextView>(R.id.login_error)
        val button = id<Button>(R.id.login_button)
        err.visibility = View.GONE
        // Nothing is sent when either field is empty. The TOTP field is optional.
        if (email.isEmpty() || password.isEmpty()) {
            err.text = "Enter your email and password."; err.visibility = View.VISIBLE; return
        }
        // The button stays disabled until the finally block, which blocks double submits.
        button.isEnabled = false
        button.text = if (loginSave) "Saving…" else "Signing in…"
        lifecycleScope.launch {
            try {
                // Saving a guest account claims it; a normal sign-in may need
                // the 2FA code.
                if (loginSave) {
                    // A claim does not return a user here. enterMain loads it afterwards.
                    api.claim(email, password)
                    id<EditText>(R.id.password).setText("")
                    enterMain()
                } else {
                    // An empty TOTP field is sent as null.
                    val (me, cfg) = api.login(email, password, totp.ifEmpty { null })
                    user = me; config = cfg
                    id<EditText>(R.id.password).setText("")
                    id<View>(R.id.totp_group).visibility = View.GONE
                    // applyConfig uses the config returned by login before enterMain fetches the
                    // account again.
                    applyConfig()
                    enterMain()
                }
            } catch (e: ApiException) {
                // totp_required reveals the code field. The user then submits again with the code
                // filled in.
                if (e.code == "totp_required") id<View>(R.id.totp_group).visibility = View.VISIBLE
                err.text = e.message; err.visibility = View.VISIBLE
            } finally {
                button.isEnabled = true
                // Restores the label for whichever mode is current when the request finishes.
                button.text = if (loginSave) "Save account" else "Sign in"
            }
        }
    }

    /**
     * Sign-out flow wired to the Settings "Sign out" button: tear the tunnel
     * down first, log out on the server, then clear the local session and
     * start over.
     */
    suspend fun signOut() {
        // Panels close first so the reset happens on the hero.
        show() // back to the hero view before the session resets
        // The tunnel comes down before the server session ends. A connect still running is
        // cancelled first, so it cannot bring the tunnel up for the old session afterwards.
        connectJob?.cancel()
        if (connected || busy) disconnect() // tear the tunnel down with the session
        api.logout()
        clearSession()
        // With the token now null, init starts a new guest session.
        init() // back to LOADING, then the session or guest start
    }

    // =====================================================================
    // Config / gates
    // =====================================================================

    private fun isOlder(current: String, required: String): Boolean {
        // Numeric parts split on '.' and '-'; missing parts count as 0.
        fun parts(s: String) = s.split('.', '-').mapNotNull { it.toIntOrNull() }
        // Non-numeric parts are dropped. Example: "1.0.10" vs "1.1.0" compares [1,0,10] with
        // [1,1,0]; 0 < 1 at index 1, so true.
        val a = parts(current); val b = parts(required)
        for (i in 0 until maxOf(a.size, b.size)) {
            // Missing parts count as 0, so "1.0" and "1.0.0" compare equal.
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        // Equal versions are not older.
        return false
    }

    private fun applyConfig() {
        // With no config yet (the account fetch failed), only the Retry banner is cleared.
        val cfg = config ?: return setBanner(null)
        // Reset, then recomputed, so a config without any update clears an earlier block.
        updateRequired = false
        // Required when below minVersion, or when forceUpdate is set and below latestVersion.
        // Example: min 1.0.9, latest 1.1.0, no force gives required false and behind true, so the
        // Download banner shows.
        val required = isOlder(BuildConfig.VERSION_NAME, cfg.minVersion) ||
            (cfg.forceUpdate && isOlder(BuildConfig.VERSION_NAME, cfg.latestVersion))
        val behind = isOlder(BuildConfig.VERSION_NAME, cfg.latestVersion)
        // The Android download URL is preferred, then the website.
        val update = cfg.androidUrl ?: cfg.website

        // Priority: maintenance > required update > available update > announcement.
        when {
            // Only the first matching branch sets the banner, so maintenance hides any update
            // notice.
            !cfg.maintenance.isNullOrBlank() -> setBanner(cfg.maintenance, "warn")
            required -> {
                updateRequired = true
                setBanner("A required update (v${cfg.latestVersion}) is available. Please update to keep using DortaRix.",
                    "error", "Update now", update)
            }
            behind -> setBanner("DortaRix ${cfg.latestVersion} is available.", "info", "Download", update)
            !cfg.announcement.isNullOrBlank() -> setBanner(cfg.announcement, "info")
            else -> setBanner(null)
        }
        // Re-renders so the connect button's enabled state follows updateRequired.
        renderState()
    }

    private fun gate(e: ApiException) {
        // A required update blocks connecting and links to the download.
        if (e.code == "update_required") {
            updateRequired = true
            // The link prefers androidUrl, then the config's website, then the API base URL when
            // there is no config.
            setBanner(e.message ?: "", "error", "Update now",
                config?.androidUrl ?: config?.website ?: api.baseUrl)
        } else setBanner(e.message ?: "", "warn")
        renderState()
    }

    private fun setBanner(text: String?, kind: String = "info", action: String? = null, url: String? = null) {
        val box = id<LinearLayout>(R.id.banner)
        // A blank text hides the banner and returns early, leaving bannerUrl unchanged.
        if (text.isNullOrBlank()) { box.visibility = View.GONE; return }
        box.visibility = View.VISIBLE
        // A new background is built on each call. Unknown kinds get the same colour as info.
        box.background = GradientDrawable().apply {
            cornerRadius = 12 * resources.displayMetrics.density
            setColor(Color.parseColor(
                when (kind) {
                    "warn" -> "#3A3220"
                    "error" -> "#3D2224"
                    else -> "#16352E"
                }))
        }
        id<TextView>(R.id.banner_text).text = text
        id<Button>(R.id.banner_action).apply {
            visibility = if (action != null) View.VISIBLE else View.GONE
            // A null action gives empty, hidden button text. loadServers compares this text with
            // "Retry".
            this.text = action.orEmpty()
        }
        bannerUrl = url
    }

    // =====================================================================
    // Servers + ping
    // =====================================================================

    internal suspend fun loadServers() {
        try {
            // A 401 is handled in the catch below by going back to sign-in.
            servers = api.servers()
            // Keep the current location; else the last-used location if still
            // available; else the first available; else anything.
            val want = selected?.id ?: prefs.lastServer
            // Example: the remembered id is now full, so the first available server is chosen. If
            // none is available, the first server is shown even though it cannot be picked from
            // the list.
            selected = servers.firstOrNull { it.id == want && it.available }
                ?: servers.firstOrNull { it.available } ?: servers.firstOrNull()
            // Needed after every reassignment of servers, because the adapter and the item click
            // listener index into this list.
            adapter.notifyDataSetChanged()
            renderSelected()
            // A successful reload clears a Retry banner, unless a maintenance or
            // update banner must stay up.
            if (config?.maintenance.isNullOrBlank() && !updateRequired &&
                id<Button>(R.id.banner_action).text == "Retry") applyConfig()
            // Runs only after a successful load. The list and hero appear first and fill in pings
            // as they arrive.
            pingAll()
        } catch (e: ApiException) {
            // Unlike enterMain, an expired session here goes to sign-in with a message instead of
            // a new guest.
            if (e.status == 401) { clearSession(); showLogin("Your session expired. Please sign in again."); return }
            if (e.code == "update_required") gate(e)
            else setBanner(e.message ?: "", "warn", "Retry")
        }
    }

    private fun pingAll() {
        // No pings are taken while connected.
        if (connected) return // no pinging while connected
        // A snapshot, so a reload during the loop does not change the servers being walked.
        val list = servers
        lifecycleScope.launch {
            for (s in list) {
                // Servers are pinged one after another. Each lookup runs on IO and is written back
                // on main, followed by a redraw of the list and the hero.
                s.ping = withContext(Dispatchers.IO) { ping(s.host) }
                adapter.notifyDataSetChanged()
                renderSelected()
            }
        }
    }

    /**
     * ICMP ping through the OS `ping` binary, with a pure-Java reachability
     * fallback for sandboxes that block raw ICMP.
     */
    internal fun ping(host: String): Int? {
        return try {
            // One packet with a 2-second wait, and stderr merged so the whole output is read as
            // one text.
            val p = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "2", host)
                .redirectErrorStream(true).start()
            // Output is read to the end before waitFor, so the process never blocks on a full
            // pipe.
            val out = p.inputStream.bufferedReader().use { it.readText() }
            p.waitFor()
            // Example: "time=23.4 ms" gives 23, and "time=0.4 ms" gives 0, raised to 1. Output
            // with no time, or any exception, falls back to tcpProbe.
            Regex("time[=<]([0-9.]+)").find(out)?.groupValues?.get(1)?.toDoubleOrNull()?.toInt()?.coerceAtLeast(1)
                ?: tcpProbe(host) // no time in output → fall to the reachability probe
        } catch (_: Exception) { tcpProbe(host) }
    }

    /**
     * The elapsed time includes resolving the name. Unreachable hosts and errors return null,
     * which the UI shows as no ping.
     */
    private fun tcpProbe(host: String): Int? = try {
        val t = System.nanoTime()
        // InetAddress.isReachable uses ICMP when allowed, otherwise a TCP attempt to the echo
        // port, with a 1500 ms limit.
        if (InetAddress.getByName(host).isReachable(1500)) ((System.nanoTime() - t) / 1_000_000).toInt() else null
    } catch (_: Exception) { null }

    // =====================================================================
    // Hero
    // =====================================================================

    internal fun renderSelected() {
        val s = selected
        // Shows "✦" with no selection and "??" for an empty country code.
        id<TextView>(R.id.loc_badge).text = s?.country?.uppercase()?.ifEmpty { "??" } ?: "✦"
        id<TextView>(R.id.loc_name).text = s?.name ?: "Choose a location"
        // Example: city "Paris" with 23 ms gives "Paris · 23 ms". An empty city gives "23 ms", and
        // no ping leaves only the city.
        id<TextView>(R.id.loc_sub).text =
            if (s == null) "Tap to browse locations"
            else listOfNotNull(s.city.ifEmpty { null }, s.ping?.let { "$it ms" }).joinToString(" · ")
    }

    private fun toggle() {
        // connected is tested first, so disconnecting always works, even while an update is
        // required.
        when {
            // A second tap while connected is not guarded, so it can start another disconnect().
            connected -> lifecycleScope.launch { disconnect() }
            // While connecting, the button cancels the attempt.
            busy -> connectJob?.cancel()
            updateRequired -> {
                val u = config?.androidUrl ?: config?.website
                setBanner("Please update DortaRix first.", "error", "Update now", u)
            }
            else -> startConnect()
        }
    }

    private fun startConnect() {
        // With nothing selected, the locations panel opens instead of connecting.
        if (selected == null) {
            show(locations = true)
            return
        }
        // The system VPN consent dialog comes first if not yet granted.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            vpnPermission.launch(consent)
            return
        }
        // Only one attempt is live at a time. A cancelled attempt takes the CancellationException
        // path in connect(), which brings the tunnel down.
        connectJob?.cancel()
        connectJob = lifecycleScope.launch { connect() }
    }

    private suspend fun connect() {
        // With no selection it returns before busy is set, leaving the state untouched.
        val server = selected ?: return
        busy = true
        setFade(id<TextView>(R.id.status_title), "Connecting…")
        setFade(id<TextView>(R.id.status_sub), "Finding calm in ${server.name}.")
        // renderState shows the busy orb and the Cancel label for the duration of the attempt.
        renderState()

        try {
            // One long-lived device identity from a locally-stored private key.
            // Reuse it; mint + persist only if missing/invalid.
            var privateKey = prefs.privateKey
            // The stored key is reused. A new pair is created and saved only when the stored one
            // fails validation.
            if (!Vpn.validPrivate(privateKey)) {
                privateKey = Vpn.newKeyPair().first
                prefs.privateKey = privateKey
            }
            val publicKey = Vpn.publicFrom(privateKey!!)

            // Returns the tunnel settings and a refreshed user. The account line updates before
            // the tunnel comes up.
            val (tunnel, me) = api.connect(server.id, publicKey)
            user = me; renderAccount()
            // Any exception from here on is caught below and leaves the state idle.
            vpn.up(tunnel, privateKey)

            busy = false
            connected = true
            connectedAtMs = System.currentTimeMillis()
            setFade(id<TextView>(R.id.status_title), "Connected")
            setFade(id<TextView>(R.id.status_sub), "You're browsing in peace via ${server.name}.")
            renderState()
            // Launched separately so connect finishes without waiting for the trial status.
            lifecycleScope.launch { refreshFree() }
            // The public IP as the server now sees it; renderState shows it only while connected.
            lifecycleScope.launch {
                try { id<TextView>(R.id.stat_ip).text = api.ip(); renderState() } catch (_: ApiException) {}
            }
        } catch (e: CancellationException) {
            // Cancelled mid-connect: bring the tunnel down even though we're cancelled.
            busy = false
            // java.util.concurrent.CancellationException is what coroutine cancellation throws.
            // NonCancellable lets down() run inside a coroutine that is already cancelled.
            try { withContext(NonCancellable) { vpn.down() } }
            catch (_: Exception) {}
            setIdle("Disconnected", "Your connection is not protected.")
            // Rethrowing keeps the coroutine cancelled, as cancellation handling requires.
            throw e
        } catch (e: ApiException) {
            busy = false
            // Sets the idle status first. Known codes then add a banner and return.
            setIdle("Couldn't connect", plain(e))
            when (e.code) {
                "update_required" -> {
                    gate(e); return
                }

                "device_limit" -> {
                    // The banner button opens the URL the server sent, else a devices page under
                    // the API base.
                    setBanner(e.message ?: "", "warn", "Manage devices",
                        e.url ?: "${api.baseUrl}/account/devices")
                    return
                }

                "maintenance" -> {
                    setBanner(e.message ?: "", "warn"); return
                }

                "no_subscription" -> {
                    setBanner(plain(e), "warn"); return
                }
            }
            // Reached only by codes not handled above. A 401 ends the session and returns to
            // sign-in.
            if (e.status == 401) { clearSession(); showLogin("Your session expired. Please sign in again."); return }
        } catch (e: Exception) {
            // Any other failure, such as the tunnel refusing to start, also makes sure the tunnel
            // is down.
            busy = false
            try { vpn.down() } catch (_: Exception) {}
            setIdle("Couldn't connect", e.message ?: "The tunnel could not be started.")
        }
    }

    suspend fun disconnect() {
        // busy shows the transient orb and "Cancel" while down() runs.
        busy = true
        setFade(id<TextView>(R.id.status_title), "Disconnecting…")
        setFade(id<TextView>(R.id.status_sub), "Returning to the open internet.")
        renderState()
        // Errors from down() are ignored. The state is always reset to disconnected.
        try { vpn.down() } catch (_: Exception) {}
        busy = false; connected = false
        setIdle("Disconnected", "Your connection is not protected.")
    }

    fun setIdle(title: String, sub: String) {
        // Callable from any path. The next line clears connected when the tunnel is not up; it
        // never sets it.
        busy = false
        // Example: connected true but the tunnel down gives false. connected false stays false
        // even if the tunnel is up.
        connected = vpn.isUp && connected // will be false when the tunnel is down
        setFade(id<TextView>(R.id.status_title), title)
        setFade(id<TextView>(R.id.status_sub), sub)
        renderState()
    }

    /** The single place connection state is rendered. Idempotent: the orb,
     *  the status and the button mirror [connected]. */
    private fun renderState() {
        val orb = id<OrbView>(R.id.orb)
        // busy outranks connected, so the orb shows transient work even during a reconnect.
        orb.setState(
            when {
                busy -> OrbView.State.BUSY
                connected -> OrbView.State.ON
                else -> OrbView.State.OFF
            },
        )
        id<Button>(R.id.connect_button).apply {
            text = when {
                connected -> "Disconnect"
                busy -> "Cancel"
                else -> "Connect"
            }
            // Only a required update disables Connect (unless connected).
            isEnabled = !updateRequired || connected
        }

        // Connection stats: only while the tunnel is up, and the IP only once it
        // has a value, so we never flash empty fields.
        // Stats show only while connected. When not connected the IP text is cleared below, so it
        // cannot reappear stale.
        id<View>(R.id.stats).visibility = if (connected) View.VISIBLE else View.GONE
        id<View>(R.id.stat_ip).visibility =
            if (connected && id<TextView>(R.id.stat_ip).text.isNotEmpty()) View.VISIBLE else View.GONE
        if (connected) {
            // A restored tunnel can still show "Disconnected". This swaps the title to "Connected"
            // without touching other status texts.
            if (getFade(id<TextView>(R.id.status_title)) == "Disconnected") setFade(id<TextView>(R.id.status_title), "Connected")
        } else {
            id<TextView>(R.id.stat_ip).text = ""
        }

        // A one-shot bloom the instant we arrive at Connected (not on every
        // re-render) + a haptic tick.
        if (connected && !wasConnected) {
            // wasConnected holds the previous render's value, so the bloom and haptic fire once
            // per transition to connected.
            orb.pop(false, Color.parseColor("#7FD3B3"))
            // CONFIRM exists from Android 11. Older versions fall back to LONG_PRESS.
            window.decorView.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS)
        }
        wasConnected = connected

        // Tint the backdrop to the session mood.
        updateMood()
    }

    /**
     * Written at the end of every renderState call. It starts false, so the first render that sees
     * a connected tunnel also blooms.
     */
    private var wasConnected = false

    // =====================================================================
    // Account + settings
    // =====================================================================

    private fun renderAccount() {
        val u = user
        val guest = u?.guest == true
        // Guests show a fixed label. Others use the account email, then the stored email, then
        // empty.
        val email = if (guest) "Guest account" else u?.email ?: prefs.email ?: ""
        id<Button>(R.id.settings_button).text = if (guest) "Sign in" else "Account"
        id<TextView>(R.id.set_email).text = email
        val sub = u?.subscription
        val plan = when {
            guest -> "Free time only"
            sub == null -> "Free account"
            else -> {
                // expiresAt is parsed as an ISO offset date-time and shown in the device's zone
                // and locale.
                val exp = try {
                    DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())
                        .withZone(ZoneId.systemDefault()).format(OffsetDateTime.parse(sub.expiresAt).toInstant())
                } catch (_: Exception) {
                    // If parsing fails, the first ten characters of the raw string are shown
                    // instead.
                    sub.expiresAt.take(10)
                }
                "${sub.plan} · until $exp"
            }
        }
        id<TextView>(R.id.set_plan).text = plan
        // The same email and plan text also appear in the line under the main controls.
        id<TextView>(R.id.account_line).text = "$email  ·  $plan"
    }

    // =====================================================================
    // Free — one-location trial (owned by MainActivity)
    // =====================================================================

    /** Ask the server where we stand; a subscriber has no free time. */
    internal suspend fun refreshFree() {
        // A subscriber's trial state is wiped and the card hidden without a network call.
        if (user?.subscription != null) { // a paid plan never wants the trial
            free = null; freeEndsAt = 0; renderFree(); return
        }
        try {
            applyFree(api.freeStatus())
        } catch (e: ApiException) {
            // An API error also hides the card, because free becomes null.
            free = null; freeEndsAt = 0
        }
        renderFree()
    }

    /** Stores the status and the local end time of a running free session. */
    private fun applyFree(f: FreeStatus) {
        free = f
        // Example: 600 seconds left at now = 2,000,000 ms gives 2,600,000. Null or non-positive
        // values give 0, meaning no session.
        freeEndsAt = f.sessionSecondsLeft?.takeIf { it > 0 }?.times(1000L)?.plus(System.currentTimeMillis()) ?: 0L
    }

    /** Only the trial/disconnected lines may be overwritten, never live tunnel status. */
    private fun setHero(title: String, sub: String) {
        // Live tunnel text is never replaced by trial text.
        if (connected || busy) return
        val t = id<TextView>(R.id.status_title)
        val t0 = getFade(t).toString()
        // Texts set by other paths, such as "Couldn't connect", also stay until replaced.
        if (t0 == "Disconnected" || t0 == "Free time ended" || t0 == heroTitle) {
            setFade(t, title); heroTitle = title
            setFade(id<TextView>(R.id.status_sub), sub)
        }
    }

    /** Gentle CTA presence — one shared animator. */
    private fun setPulse(on: Boolean) {
        val btn = id<Button>(R.id.free_button)
        if (on) {
            // An already running pulse is left alone, so repeated renders do not restart it.
            if (pulse?.isRunning == true) return
            pulse = ObjectAnimator.ofPropertyValuesHolder(
                btn,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.035f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.035f),
            ).apply { duration = 850; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE; start() }
        } else {
            pulse?.cancel(); pulse = null
            // Cancelling leaves the button at a partial scale, so it is reset to full size.
            btn.scaleX = 1f; btn.scaleY = 1f
        }
    }

    override fun onDestroy() {
        // Stops the infinite animators, which would otherwise keep running after the activity is
        // gone.
        pulse?.cancel()
        loadPulse?.cancel()
        super.onDestroy()
    }

    private fun renderFree() {
        renderFreeCard()
        // The mood is refreshed on every trial render, because the end of a session changes it.
        updateMood() // trial-end changes the backdrop mood
    }

    private fun renderFreeCard() {
        val f = free
        val orb = id<OrbView>(R.id.orb)
        val card = id<View>(R.id.free_card)
        val action = id<Button>(R.id.connect_button)
        // Shows whenever free time is on for an unsubscribed user, including
        // before any session has started.
        val trialState = f != null && f.enabled && user?.subscription == null
        // The card shows for any unsubscribed user with free time enabled, even before a session
        // starts.
        card.visibility = if (trialState) View.VISIBLE else View.GONE
        // Without an active trial, the orb's trial visuals are cleared and Connect is always
        // shown.
        if (f == null || !trialState) { orb.setSegments(0); orb.setSegmentsLit(0); orb.setTimeFraction(-1f)
            orb.setCenterText(null); orb.setCenterLabel(null); action.visibility = View.VISIBLE
            setPulse(false); return }

        val title = id<TextView>(R.id.free_title)
        val sub = id<TextView>(R.id.free_sub)
        val badge = id<TextView>(R.id.free_badge)
        val btn = id<Button>(R.id.free_button)
        // Negative or zero means no running session.
        val remaining = freeEndsAt - System.currentTimeMillis()
        val mins = f.minutes

        if (remaining > 0) {
            val s = remaining / 1000
            orb.setSegments(0); orb.setSegmentsLit(0)
            // Example: a 30-minute session with 12 minutes left gives 720,000 / 1,800,000 = 0.4.
            orb.setTimeFraction((remaining / (mins * 60_000f)).coerceIn(0f, 1f))
            // Example: 125 seconds left shows "2:05".
            orb.setCenterText(String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60))
            orb.setCenterLabel("LEFT")
            title.text = "Free time is on"
            badge.text = ""
            sub.text = if (connected) "Android only, one location." else "Tap Connect and you're protected."
            btn.visibility = View.GONE
            action.visibility = View.VISIBLE
            setPulse(false)
            // setHero only takes effect when idle and when the status still shows a title it may
            // replace.
            setHero("You're in!", "Tap Connect to start your free time.")
        } else {
            orb.setTimeFraction(-1f)
            btn.visibility = View.VISIBLE
            // Connect only while a tunnel is up or being set up.
            action.visibility = if (connected || busy) View.VISIBLE else View.GONE
            // No unlocks left: the button is disabled.
            if (f.unlocksLeft <= 0) {
                orb.setSegments(0); orb.setSegmentsLit(0)
                orb.setCenterText(null); orb.setCenterLabel(null)
                title.text = "Free time used up"
                badge.text = ""
                sub.text = "That's all of today's free time. Come back tomorrow."
                // While an ad is in flight, the "Loading ad…" label and disabled state are kept.
                if (!freeBusy) {
                    btn.isEnabled = false
                    btn.text = "Come back tomorrow"
                }
                setPulse(false)
                setHero("That's it for today", "You've used all of today's free time. Come back tomorrow.")
            } else {
                // One orb segment per required ad, lit for each one watched, never more than the
                // total.
                orb.setSegments(f.adsRequired)
                orb.setSegmentsLit(f.adsWatched.coerceAtMost(f.adsRequired))
                orb.setCenterText(mins.toString())
                orb.setCenterLabel("FREE MIN")
                title.text = "Free time"
                badge.text = "${f.unlocksLeft} left today"
                sub.text = "No sign-up. One location, Android only."
                // Before the first ad, the hero offers the minutes. After that it counts the ads
                // done.
                if (f.adsWatched == 0) setHero("Get $mins free minutes", "Watch ${f.adsRequired} short ads. No sign-up needed.")
                else setHero("${f.adsWatched} of ${f.adsRequired} ads done", "${f.adsRequired - f.adsWatched} more to unlock $mins free minutes.")
                if (!freeBusy) {
                    btn.isEnabled = true
                    // Example: 1 of 3 watched gives "(2/3)", the number of the next ad.
                    btn.text = "▶  Watch ad (${f.adsWatched + 1}/${f.adsRequired})"
                    setPulse(true)
                }
            }
        }
    }

    /**
     * Show rewarded ad #N+1. Only an EARNED reward counts.
     */
    private fun watchAd() {
        // Needs both a trial status and a user id. A busy flag blocks a second tap.
        val f = free ?: return
        val uid = user?.id ?: return
        if (freeBusy) return
        // Nothing to do when no unlocks remain and no session is running.
        if (f.unlocksLeft <= 0 && freeEndsAt <= System.currentTimeMillis()) return
        setPulse(false)
        freeBusy = true
        val btn = id<Button>(R.id.free_button)
        btn.isEnabled = false
        btn.text = "Loading ad…"
        lifecycleScope.launch {
            try {
                // Init the Mobile Ads SDK once, then show a rewarded ad.
                if (!adsReady) adsReady = FreeAds.prepare(this@MainActivity)
                if (!adsReady) {
                    Toast.makeText(this@MainActivity,
                        "Ads aren't available on this device right now. Check your " +
                        "connection and try again.", Toast.LENGTH_LONG).show()
                    // Returning from the launch block still runs the finally below, which clears
                    // freeBusy.
                    return@launch
                }
                // The user id is passed to showRewarded as a string. Only Earned leads to a server
                // check.
                when (val r = FreeAds.showRewarded(this@MainActivity, uid.toString(), BuildConfig.ADMOB_REWARDED_ID)) {
                    // The watched count from before the ad is the baseline afterAd waits to see
                    // rise.
                    FreeAds.Outcome.Earned -> afterAd(f.adsWatched)
                    FreeAds.Outcome.Closed -> Toast.makeText(this@MainActivity,
                        "Watch the whole ad to earn credit.", Toast.LENGTH_SHORT).show()
                    is FreeAds.Outcome.Failed -> {
                        Toast.makeText(this@MainActivity,
                            "No ad is available right now. Please try again in a moment.", Toast.LENGTH_LONG).show()
                        // The reason is logged only when it is non-empty.
                        if (r.reason.isNotEmpty()) Log.w("DortaRix", "rewarded ad: ${r.reason}")
                    }
                }
            } finally {
                // Runs on every outcome, so the button never stays on "Loading ad…".
                freeBusy = false
                renderFree() // re-arms the button; an unlock shows Connect instead
            }
        }
    }

    /**
     * After an earned ad, re-read the status once a second (up to 15 times)
     * until the watched count moves. A progressed count either just updates
     * the card or, after the last required ad, unlocks the free session.
     */
    private suspend fun afterAd(beforeWatched: Int) {
        // Keeps the last status that was read successfully, even if later reads fail.
        var latest: FreeStatus? = null
        for (attempt in 1..15) {
            // Up to 15 one-second waits, so about 15 seconds plus request time before giving up.
            delay(1_000)
            // A failed read keeps the loop going with the last good status.
            val status = try { api.freeStatus() } catch (e: ApiException) { null }
            if (status != null) latest = status
            if (status != null && status.adsWatched > beforeWatched) break
        }
        val f = latest
        // No read succeeded, or the count never moved: a toast shows and the card reloads.
        if (f == null || f.adsWatched <= beforeWatched) {
            Toast.makeText(this,
                "Your ad is still being confirmed. Give it a moment, then tap Watch ad again.",
                Toast.LENGTH_LONG).show()
            refreshFree()
            return
        }
        // Below the required count, the card just advances with a small orb pop.
        if (f.adsWatched < f.adsRequired) {
            applyFree(f)
            id<OrbView>(R.id.orb).pop(false)
            window.decorView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            return
        }
        // The final ad counted: claim the free-time session.
        try {
            // The unlock response carries sessionSecondsLeft, which applyFree turns into the local
            // end time that the ticker counts down.
            val session = api.freeUnlock()
            applyFree(session)
            id<OrbView>(R.id.orb).pop(true)
            window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            Toast.makeText(this, "Free time unlocked. Tap Connect.", Toast.LENGTH_SHORT).show()
        } catch (e: ApiException) {
            // plain() turns known codes into guidance, else uses the server's message or this
            // fallback.
            Toast.makeText(this, plain(e, "Couldn't unlock free time."), Toast.LENGTH_LONG).show()
            refreshFree()
        }
    }

    /**
     * The single UI clock, once a second while the activity is started:
     * free-time countdown, connection timer and traffic stats.
     */
    internal suspend fun ticker() {
        // Counts ticks since this ticker started. It decides which ticks poll traffic.
        var seconds = 0
        while (true) {
            // Trial countdown: one second at a time until drained, then fetch
            // a fresh status.
            if (freeEndsAt > 0) {
                // Once the end time passes, the status is re-read instead of drawing a zero
                // countdown.
                if (System.currentTimeMillis() >= freeEndsAt) {
                    // Zeroed before launching, so the next tick does not start a second refresh.
                    freeEndsAt = 0
                    lifecycleScope.launch { refreshFree() }
                } else renderFree()
            }

            if (connected) {
                val elapsed = (System.currentTimeMillis() - connectedAtMs) / 1000
                // Example: 3725 s shows "1:02:05". 125 s shows "02:05".
                id<TextView>(R.id.stat_time).text = if (elapsed >= 3600)
                    String.format(Locale.ROOT, "%d:%02d:%02d", elapsed / 3600, (elapsed / 60) % 60, elapsed % 60)
                else String.format(Locale.ROOT, "%02d:%02d", elapsed / 60, elapsed % 60)
                // The OS revoked or the link dropped — reflect reality.
                if (!vpn.isUp) {
                    // A tunnel that dropped while the UI thought it was up is reported here within
                    // one second.
                    connected = false; renderState()
                    setIdle("Connection lost", "The tunnel stopped unexpectedly.")
                } else if (seconds % 2 == 0) {
                    // Polled on even ticks only. first is shown as download and second as upload.
                    val st = vpn.stats() // poll the traffic counters every 2 s (not every tick)
                    if (st != null) {
                        id<TextView>(R.id.stat_down).text = "↓ ${bytes(st.first)}"
                        id<TextView>(R.id.stat_up).text = "↑ ${bytes(st.second)}"
                    }
                }
            }
            // Incremented after each tick's work, so the first tick has seconds 0 and polls
            // traffic.
            seconds++
            delay(1000)
        }
    }

    /**
     * Divides by 1024 until below 1024 or at TB. Example: 1536 gives "1.5 KB". 1023 gives "1023
     * B", without a decimal.
     */
    private fun bytes(b: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var v = b.toDouble(); var i = 0
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        return if (i == 0) "${v.toInt()} ${units[i]}"
        else String.format(Locale.ROOT, "%.1f %s", v, units[i])
    }

    // =====================================================================
    // Locations adapter
    // =====================================================================

    inner class LocationAdapter : BaseAdapter() {
        /**
         * Reads servers directly, so every reassignment of servers needs notifyDataSetChanged.
         */
        override fun getCount() = servers.size
        override fun getItem(position: Int) = servers[position]
        override fun getItemId(position: Int) = servers[position].id.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused. Every field below is set on each bind, so nothing carries
            // over from another server.
            val v = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.row_location, parent, false)
            val s = servers[position]
            v.findViewById<TextView>(R.id.row_badge).text =
                s.country.uppercase().ifEmpty { "??" }
            v.findViewById<TextView>(R.id.row_name).text = s.name
            v.findViewById<TextView>(R.id.row_sub).text =
                if (s.maintenance) "Maintenance" else if (!s.available) "Full" else s.city
            v.findViewById<TextView>(R.id.row_ping).text =
                s.ping?.let { "$it ms" } ?: "—"
            val check = v.findViewById<View>(R.id.row_check)
            // The check mark compares ids, so it survives a reload that replaces the Server
            // objects.
            check.visibility = if (selected?.id == s.id) View.VISIBLE else View.GONE
            // Unavailable rows are dimmed. The item click listener also ignores them.
            v.alpha = if (s.available) 1f else 0.45f
            return v
        }
    }
}
