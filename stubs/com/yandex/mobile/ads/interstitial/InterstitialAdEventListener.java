// Stand-in for the Yandex Mobile Ads SDK (not available here): listener for interstitial display events.
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface InterstitialAdEventListener {
    void onAdShown();

    void onAdFailedToShow(AdError adError);

    void onAdDismissed();

    void onAdClicked();

    /** @param impressionData may be null */
    void onAdImpression(ImpressionData impressionData);
}
