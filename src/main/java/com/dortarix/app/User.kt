/*
 * Account record. subscription may be null, and guest is false when not given.
 */
package com.dortarix.app

data class User(
    val id: Int,
    val email: String,
    val name: String,
    val subscription: Subscription?,
    val guest: Boolean = false,
)
