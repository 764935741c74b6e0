package handlerutil

import android.os.Handler
import android.os.SystemClock
import com.mivonia.proxy.PremiumInterstitialAdManager

object HandlerPosting {
    /**
     * Posts [runnable] under [token], so that `handler.removeCallbacksAndMessages(token)` removes
     * it, to run RETRY_MS from now.
     */
    fun postWithToken(handler: Handler, runnable: Runnable, token: Any) {
        handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + PremiumInterstitialAdManager.RETRY_MS)
    }
}
