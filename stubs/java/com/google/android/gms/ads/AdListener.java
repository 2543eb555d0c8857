// Stand-in for the AdMob interstitial library (com.google.android.gms.ads), an ad service: only the members the game calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLoaded() {}
}
