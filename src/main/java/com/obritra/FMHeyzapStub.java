/*
 * Every method has an empty body or returns false, and no field holds state, so calling order and
 * arguments make no difference.
 */
package com.obritra;

// Heyzap is off in this build (AppVars.getHeyzapId() is empty): nothing is available and nothing is shown.
public class FMHeyzapStub implements FMHeyzapInterface {
    @Override public boolean isAvailable() { return false; }
    @Override public boolean onBackPressed() { return false; }
    /**
     * Nothing is set up here, so calling the other methods before or after initialize gives the
     * same results.
     */
    @Override public void initialize() {}
    @Override public void showTestInterface() {}
    @Override public void setAutoCacheAds(boolean doIt) {}
    @Override public void setShouldRequestInterstitialsInFirstSession(boolean doIt) {}
    @Override public void cacheInterstitial(String placement) {}
    @Override public void showInterstitial(String placement) {}
    @Override public boolean hasInterstitial(String placement) { return false; }
    @Override public void cacheRewardedVideo(String placement) {}
    @Override public void showRewardedVideo(String placement) {}
    @Override public boolean hasRewardedVideo(String placement) { return false; }
    /**
     * The offer wall behaves like the placements: cacheOfferWall stores nothing, so hasOfferWall
     * stays false and showOfferWall has nothing to show.
     */
    @Override public boolean hasOfferWall() { return false; }
    @Override public void cacheOfferWall() {}
    @Override public void showOfferWall() {}
    /**
     * The placement is ignored and nothing is reported back.
     */
    @Override public void checkPendingOfferWall(String placement) {}
}
