/*
 * Immutable value holding version bounds, a force-update flag, optional maintenance and
 * announcement strings, and links.
 */
package com.dortarix.app

data class AppConfig(
    val latestVersion: String,
    val minVersion: String,
    val forceUpdate: Boolean,
    val maintenance: String?,
    val announcement: String?,
    val androidUrl: String?,
    val accountUrl: String,
    val pricingUrl: String,
    val website: String,
)
