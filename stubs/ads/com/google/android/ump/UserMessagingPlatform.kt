/*
 * Stand-in for Google's User Messaging Platform (consent), only the members the app calls. It
 * answers as a user who has agreed: the consent update succeeds, no form needs to show, and ads
 * may then be requested. Callbacks arrive later on the main thread.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this

        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError?)
    }

    private var agreed = false

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener,
    ) {
        UserMessagingPlatform.main.post { agreed = true; success.onConsentInfoUpdateSuccess() }
    }

    fun canRequestAds(): Boolean = agreed
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
}

object UserMessagingPlatform {
    internal val main = Handler(Looper.getMainLooper())
    private val info = ConsentInformation()

    fun getConsentInformation(context: Context) = info

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        main.post { listener.onConsentFormDismissed(null) }
    }
}
