/*
 * Stand-in for the Google Mobile Ads SDK's core types (the SDK is not served and an ad network
 * is not rebuilt): only the members the app calls. Callbacks arrive later on the main thread, as
 * the SDK's do.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

object MobileAds {
    internal val main = Handler(Looper.getMainLooper())

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        main.post { listener.onInitializationComplete() }
    }
}
