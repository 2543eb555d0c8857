/*
 * Every method has an empty body or returns false, and no field holds state, so no call changes
 * what any later call returns.
 */
package com.obritra;

import android.app.Activity;

// Chartboost is off in this build (its app id and signature are empty): nothing is available and nothing is shown.
public class FMChartboostStub implements FMChartboostInterface {
    /**
     * Callers that check isAvailable first can skip the remaining calls, and if they make those
     * calls anyway, each one does nothing.
     */
    @Override public boolean isAvailable() { return false; }
    @Override public void onStart(Activity activity) {}
    @Override public void onResume(Activity activity) {}
    @Override public void onPause(Activity activity) {}
    @Override public void onStop(Activity activity) {}
    @Override public void onDestroy(Activity activity) {}
    /**
     * Returning false hands the back press on to whatever the caller does next.
     */
    @Override public boolean onBackPressed() { return false; }
    @Override public void setAutoCacheAds(boolean doIt) {}
    @Override public void setShouldRequestInterstitialsInFirstSession(boolean doIt) {}
    @Override public void cacheInterstitial(String placement) {}
    /**
     * The call shows nothing even after cacheInterstitial for the same placement, because caching
     * stores nothing and hasInterstitial stays false.
     */
    @Override public void showInterstitial(String placement) {}
    @Override public boolean hasInterstitial(String placement) { return false; }
    @Override public void cacheRewardedVideo(String placement) {}
    @Override public void showRewardedVideo(String placement) {}
    @Override public boolean hasRewardedVideo(String placement) { return false; }
}
