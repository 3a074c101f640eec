package com.dortarix.app;

/**
 * BuildConfig — Compile-time configuration.
 * 
 * These constants are baked into the APK at build time.
 */
public final class BuildConfig {

    /**
     * Base URL of the VPN server.
     */
    public static final String SERVER_URL = "https://server.example";

    /**
     * Current app version name.
     */
    public static final String VERSION_NAME = "1.0.10";

    /**
     * Version code of this build.
     */
    public static final int VERSION_CODE = 11;

    /**
     * AdMob rewarded ad unit ID for "Watch Ad" on the Free plan.
     */
    public static final String ADMOB_REWARDED_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Debug mode — true for debug builds, false for release.
     */
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.dortarix.app";
}
