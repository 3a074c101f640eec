/*
 * Value holder for a plan, its status, expiry text, renewal flag and device limit.
 */
package com.dortarix.app

data class Subscription(
    val plan: String,
    val status: String,
    val expiresAt: String,
    val autoRenew: Boolean,
    val deviceLimit: Int,
)
