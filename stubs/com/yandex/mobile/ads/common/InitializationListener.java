// Stand-in for the Yandex Mobile Ads SDK (not available here): listener told when initialization finishes.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
