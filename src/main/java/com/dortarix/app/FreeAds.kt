/*
 * Wraps AdMob consent and rewarded interstitial display as suspend functions that callers can
 * await. prepare runs the UMP consent update, shows a form if one is required, and initializes the
 * Mobile Ads SDK only when ads may be requested; callers are expected to await it before calling
 * showRewarded. showRewarded loads a fresh ad, attaches the user id for server-side reward
 * verification, shows the ad and maps its callbacks to an Outcome. Both suspensions complete
 * through finish helpers, so late or repeated callbacks after completion or cancellation are
 * dropped.
 */
package com.dortarix.app

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Rewarded Interstitial (AdMob).
 *
 * Quy trình:
 *   1. prepare()  -> xin sự đồng ý của người dùng (UMP) -> khởi tạo Ads SDK nếu canRequestAds=true.
 *   2. showRewarded() -> nạp + hiển thị Rewarded Interstitial, kèm userId trong
 *                    ServerSideVerificationOptions. Kết quả: Earned nếu người dùng nhận thưởng
 *                    trước khi đóng quảng cáo, Closed nếu không, Failed nếu lỗi.
 */
object FreeAds {

    /**
     * Result of one showRewarded call; Earned requires the reward listener to have run before the
     * dismiss callback, and Failed carries the SDK or exception message.
     */
    sealed class Outcome {
        object Earned : Outcome()   // user đã được thưởng trước khi đóng quảng cáo
        object Closed : Outcome()   // user đóng quảng cáo mà chưa được thưởng
        data class Failed(val reason: String) : Outcome()
    }

    /**
     * Resuming a continuation twice throws, and a cancelled one is no longer active, so the
     * isActive check makes every later callback a no-op.
     */
    private fun finishPrepare(continuation: CancellableContinuation<Boolean>, value: Boolean) {
        if (continuation.isActive) continuation.resume(value)
    }
    /**
     * Same guard as finishPrepare, for the Outcome continuation used by showRewarded.
     */
    private fun finishRewarded(continuation: CancellableContinuation<Outcome>, value: Outcome) {
        if (continuation.isActive) continuation.resume(value)
    }

    /**
     * Xin sự đồng ý của người dùng rồi khởi tạo Mobile Ads SDK.
     * @return true nếu đã SẴN SÀNG để load ad (canRequestAds), false nếu không xin được/không được phép.
     */
    suspend fun prepare(activity: Activity): Boolean = suspendCancellableCoroutine { cont ->
        try {
            val consentInfo = UserMessagingPlatform.getConsentInformation(activity)
            val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build()

            // The first lambda is the success path and the second is the failure path; exactly one
            // of them is expected to finish the suspension.
            consentInfo.requestConsentInfoUpdate(activity, params,
                {
                    // Sau khi lấy được trạng thái consent: hiện form nếu cần.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { _: FormError? ->
                        if (consentInfo.canRequestAds()) {
                            // The initialization listener is empty, so prepare returns true
                            // without waiting for SDK initialization to complete.
                            MobileAds.initialize(activity) { }
                            finishPrepare(cont, true)
                        } else {
                            finishPrepare(cont, false)
                        }
                    }
                },
                { _: FormError? ->
                    // Không lấy được trạng thái consent -> nếu trước đó đã có thì vẫn dùng được.
                    val can = consentInfo.canRequestAds()
                    // When the update fails, consent stored earlier may still allow ads, so the
                    // SDK is initialized and that stored state is returned.
                    if (can) MobileAds.initialize(activity) { }
                    finishPrepare(cont, can)
                })
        } catch (e: Throwable) {
            // A synchronous exception from the consent calls makes prepare return false instead of
            // propagating.
            finishPrepare(cont, false)
        }
    }

    /**
     * Nạp + hiển thị Rewarded Interstitial. Coroutine có thể bị hủy.
     * @param userId gửi kèm trong ServerSideVerificationOptions
     * @param unitId ad unit id của AdMob
     */
    suspend fun showRewarded(activity: Activity, userId: String, unitId: String): Outcome =
        suspendCancellableCoroutine { cont ->
            try {
                // Nothing is cached, so each call performs a full load before anything is shown.
                RewardedInterstitialAd.load(activity, unitId, AdRequest.Builder().build(),
                    object : RewardedInterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            finishRewarded(cont, Outcome.Failed(error.message))
                        }

                        override fun onAdLoaded(ad: RewardedInterstitialAd) {
                            // Gắn userId để server xác minh phần thưởng.
                            ad.setServerSideVerificationOptions(
                                ServerSideVerificationOptions.Builder().setUserId(userId).build()
                            )
                            // Local flag shared by the reward listener and the dismiss callback;
                            // for example, reward then dismiss gives Earned, while dismiss alone
                            // gives Closed.
                            var earned = false
                            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    finishRewarded(cont, if (earned) Outcome.Earned else Outcome.Closed)
                                }

                                // A loaded ad that cannot be shown ends as Failed with the SDK's
                                // message.
                                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                    finishRewarded(cont, Outcome.Failed(error.message))
                                }
                            }
                            // The lambda only records that a reward was granted; the RewardItem
                            // amount and type are ignored.
                            ad.show(activity) { _: RewardItem ->
                                earned = true
                            }
                        }
                    })
            } catch (e: Throwable) {
                // Falls back to a fixed reason when the exception carries no message.
                finishRewarded(cont, Outcome.Failed(e.message ?: "ads unavailable"))
            }
        }
}
