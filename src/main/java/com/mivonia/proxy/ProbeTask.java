package com.mivonia.proxy;

public final class ProbeTask implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        // Carries no state and only triggers the interstitial manager's reachability probe.
        PremiumInterstitialAdManager.INSTANCE.probeGoogleAdsReachability();
    }
}
