/*
 * Stand-in for Google Mobile Ads, which Maven Central does not serve: only the members the app
 * calls, with no network. A load makes the interstitial ready at once, and show() acts as if the
 * user closed it at once.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {
    }
}

open class AdListener {
    open fun onAdClosed() {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adRequest: AdRequest) {
        // Ready at once here; the real ad loads asynchronously.
        isLoaded = true
    }

    fun show() {
        isLoaded = false
        adListener?.onAdClosed()
    }
}
