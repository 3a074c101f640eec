/*
 * Stand-in for the Google Mobile Ads SDK's reward types: the reward a rewarded ad grants, and the
 * user id it reports to the server-side verification URL.
 */
package com.google.android.gms.ads.rewarded

class RewardItem(val type: String, val amount: Int)

class ServerSideVerificationOptions private constructor(val userId: String?) {
    class Builder {
        private var userId: String? = null

        fun setUserId(id: String) = apply { userId = id }

        fun build() = ServerSideVerificationOptions(userId)
    }
}
