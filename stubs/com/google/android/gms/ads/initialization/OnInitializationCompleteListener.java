// Stand-in for the Google Mobile Ads SDK (not available here): listener told when initialization finishes.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
