// Stand-in for the AdMob interstitial library (com.google.android.gms.ads), an ad service: only the members the game calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
