/*
 * Matches FMChartboostInterface's placement calls but has no lifecycle hooks, and adds initialize,
 * a test interface and an offer wall; FMHeyzapStub implements all sixteen methods as no-ops or as
 * false.
 */
package com.obritra;

public interface FMHeyzapInterface {
    boolean isAvailable();
    boolean onBackPressed();
    void initialize();
    void showTestInterface();
    void setAutoCacheAds(boolean doIt);
    void setShouldRequestInterstitialsInFirstSession(boolean doIt);
    void cacheInterstitial(String placement);
    void showInterstitial(String placement);
    boolean hasInterstitial(String placement);
    void cacheRewardedVideo(String placement);
    void showRewardedVideo(String placement);
    boolean hasRewardedVideo(String placement);
    boolean hasOfferWall();
    void cacheOfferWall();
    void showOfferWall();
    void checkPendingOfferWall(String placement);
}
