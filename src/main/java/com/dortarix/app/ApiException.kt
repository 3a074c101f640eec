/*
 * Exception carrying an error code, numeric status and optional URL.
 */
package com.dortarix.app

class ApiException(
    val code: String,
    message: String,
    val status: Int,
    val url: String? = null,
) : Exception(message)
