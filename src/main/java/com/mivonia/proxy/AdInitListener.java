/*
 * Forwards the ads SDK's initialization-complete callback, with its status, to
 * SingBoxApp.onAdMobInitialized and adds no logic of its own.
 */
package com.mivonia.proxy;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdInitListener implements OnInitializationCompleteListener {
    @Override // com.google.android.gms.ads.initialization.OnInitializationCompleteListener
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
        SingBoxApp.onAdMobInitialized(initializationStatus);
    }
}
