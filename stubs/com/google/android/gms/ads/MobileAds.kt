// Stand-in for Google's ads SDK (com.google.android.gms.ads), which the registry does not serve.
// It reaches no network and shows no ad: it only lets the app's ad code run.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

enum class AdSize { SMART_BANNER }

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}

/** An empty view that takes no room: loadAd tells the listener it loaded, so the app places the view. */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        // Reports a load at once, unlike the SDK, which fetches an ad first.
        adListener?.onAdLoaded()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)
}
