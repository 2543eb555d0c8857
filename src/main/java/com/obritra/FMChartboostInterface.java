/*
 * Placement-based interstitial and rewarded-video calls, each placement named by a String, along
 * with five hooks that take the Activity; FMChartboostStub implements every method as a no-op or
 * as false.
 */
package com.obritra;

import android.app.Activity;

public interface FMChartboostInterface {
    boolean isAvailable();
    void onStart(Activity activity);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onStop(Activity activity);
    void onDestroy(Activity activity);
    boolean onBackPressed();
    void setAutoCacheAds(boolean doIt);
    void setShouldRequestInterstitialsInFirstSession(boolean doIt);
    void cacheInterstitial(String placement);
    void showInterstitial(String placement);
    boolean hasInterstitial(String placement);
    void cacheRewardedVideo(String placement);
    void showRewardedVideo(String placement);
    boolean hasRewardedVideo(String placement);
}
