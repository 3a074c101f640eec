/*
 * Stand-in for the Google Mobile Ads SDK's rewarded interstitial ad. load always fills; show grants
 * the reward, reports it as the ad network would to the server-side verification URL (the
 * dortarix.ads_ssv_url setting, pointed at the backend stand-in) with the user id and a fresh
 * transaction id, and then dismisses. Nothing is drawn.
 */
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

abstract class RewardedInterstitialAdLoadCallback {
    open fun onAdLoaded(ad: RewardedInterstitialAd) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedInterstitialAd private constructor(private val unitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var options: ServerSideVerificationOptions? = null

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {
        this.options = options
    }

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        MobileAds.main.post {
            if (activity.isFinishing) {
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad can't show over a closing screen."))
                return@post
            }
            val reward = RewardItem("reward", 1)
            listener.onUserEarnedReward(reward)
            report(reward)
            MobileAds.main.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
        }
    }

    /** The ad network's callback to the publisher, sent off the main thread. */
    private fun report(reward: RewardItem) {
        val url = System.getProperty("dortarix.ads_ssv_url") ?: return
        fun q(s: String) = URLEncoder.encode(s, "UTF-8")
        val query = "ad_unit=${q(unitId)}&reward_amount=${reward.amount}&reward_item=${q(reward.type)}" +
            "&timestamp=${System.currentTimeMillis()}&transaction_id=${UUID.randomUUID()}" +
            "&user_id=${q(options?.userId.orEmpty())}"
        Thread {
            try {
                val conn = URL("$url?$query").openConnection() as HttpURLConnection
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {
                // A lost callback is not retried; the app then finds the count unchanged.
            }
        }.start()
    }

    companion object {
        fun load(context: Context, unitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) {
            MobileAds.main.post { callback.onAdLoaded(RewardedInterstitialAd(unitId)) }
        }
    }
}
