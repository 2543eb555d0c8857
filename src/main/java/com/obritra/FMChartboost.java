/*
 * Wraps the Chartboost ad SDK: static methods start the SDK and pass interstitial and
 * rewarded-video cache, query and show requests straight to Chartboost, while one instance
 * registered as the SDK delegate relays its callbacks to OriginJNIFunctions. initIfNecessary must
 * run first; it starts the SDK only when both the app id and signature from AppVars are non-empty,
 * using the activity in OriginNativeActivity.nativeActivity. Load failures are turned into this
 * code's own integer codes by getOriginErrorCode before they are passed on.
 */
package com.obritra;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.obritra.game.AppVars;

public class FMChartboost extends ChartboostDelegate
{
    /**
     * Stays null until initIfNecessary first starts the SDK; the null check there keeps repeated
     * calls from creating and registering a second delegate.
     */
    public static ChartboostDelegate chartboostDelegate = null;

    public static void initIfNecessary()
    {
        // If either value is empty, the SDK is not started and no delegate is set, so none of the
        // callbacks below will fire.
        if (!AppVars.getChartboostAppId().isEmpty() &&
            !AppVars.getChartboostAppSig().isEmpty())
        {
            Log.d("chartboost", "chartboost startup: id: " + AppVars.getChartboostAppId());
            // Start and onCreate run on every call that passes the check above, not only the
            // first.
            Chartboost.startWithAppId(OriginNativeActivity.nativeActivity, AppVars.getChartboostAppId(), AppVars.getChartboostAppSig());
            Chartboost.onCreate(OriginNativeActivity.nativeActivity);

            if (chartboostDelegate == null)
            {
                chartboostDelegate = new FMChartboost();
                Chartboost.setDelegate(chartboostDelegate);
            }
        }
    }

    /**
     * Builds a sequence of codes where each constant is one more than the previous:
     * INTERNET_UNAVAILABLE 0, INTERNAL 1, NETWORK_FAILURE 2, WRONG_ORIENTATION 3,
     * TOO_MANY_CONNECTIONS 4, FIRST_SESSION_INTERSTITIALS_DISABLED 5, NO_AD_FOUND 6,
     * SESSION_NOT_STARTED 7, NO_LOCATION_FOUND 8, UNKNOWN 9; reordering these lines changes the
     * numbers the receiver gets.
     */
    public static int getOriginErrorCode(CBError.CBImpressionError error)
    {
        int ERROR_INTERNET_UNAVAILABLE = 0;
        int ERROR_INTERNAL = ERROR_INTERNET_UNAVAILABLE + 1;
        int ERROR_NETWORK_FAILURE = ERROR_INTERNAL + 1;
        int ERROR_WRONG_ORIENTATION = ERROR_NETWORK_FAILURE + 1;
        int ERROR_TOO_MANY_CONNECTIONS = ERROR_WRONG_ORIENTATION + 1;
        int ERROR_FIRST_SESSION_INTERSTITIALS_DISABLED = ERROR_TOO_MANY_CONNECTIONS + 1;
        int ERROR_NO_AD_FOUND = ERROR_FIRST_SESSION_INTERSTITIALS_DISABLED + 1;
        int ERROR_SESSION_NOT_STARTED = ERROR_NO_AD_FOUND + 1;
        int ERROR_NO_LOCATION_FOUND = ERROR_SESSION_NOT_STARTED + 1;
        int ERROR_UNKNOWN = ERROR_NO_LOCATION_FOUND + 1;

        switch (error)
        {
            case INTERNAL:
                return ERROR_INTERNAL;
            case NETWORK_FAILURE:
                return ERROR_NETWORK_FAILURE;
            case WRONG_ORIENTATION:
                return ERROR_WRONG_ORIENTATION;
            case TOO_MANY_CONNECTIONS:
                return ERROR_TOO_MANY_CONNECTIONS;
            case FIRST_SESSION_INTERSTITIALS_DISABLED:
                return ERROR_FIRST_SESSION_INTERSTITIALS_DISABLED;
            case NO_AD_FOUND:
                return ERROR_NO_AD_FOUND;
            case SESSION_NOT_STARTED:
                return ERROR_SESSION_NOT_STARTED;
            // The SDK's INVALID_LOCATION is reported as NO_LOCATION_FOUND, code 8.
            case INVALID_LOCATION:
                return ERROR_NO_LOCATION_FOUND;
            case INTERNET_UNAVAILABLE:
                return ERROR_INTERNET_UNAVAILABLE;
        }

        // Any enum constant without a case above falls through to code 9.
        return ERROR_UNKNOWN;
    }

    // -----------------------------------------------------------------
    // Settings

    public static void setAutoCacheAds(boolean val)
    {
        // Both settings are handed to the SDK unchanged.
        Chartboost.setAutoCacheAds(val);
    }

    public static void setShouldRequestInterstitialsInFirstSession(boolean val)
    {
        Chartboost.setShouldRequestInterstitialsInFirstSession(val);
    }

    // -----------------------------------------------------------------
    // Interstitial

    public static boolean hasInterstitial(String location)
    {
        return Chartboost.hasInterstitial(location);
    }

    public static void cacheInterstitial(String location)
    {
        Chartboost.cacheInterstitial(location);
    }

    public static void showInterstitial(String location)
    {
        Chartboost.showInterstitial(location);
    }

    @Override
    public void didCacheInterstitial(String location)
    {
        // Only the location is forwarded, so the receiver matches events by location string.
        OriginJNIFunctions.originChartboostDidCacheInterstitial(location);
    }
    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
    {
        Log.w("chartboost", "didFailToLoadInterstitial: " + error.toString());
        // Logs the SDK's error name, then sends the mapped integer, for example NO_AD_FOUND as 6.
        OriginJNIFunctions.originChartboostDidFailToLoadInterstitial(location, getOriginErrorCode(error));
    }
    @Override
    public boolean shouldDisplayInterstitial(String location)
    {
        // The receiver is notified, but the return value is fixed at true, so display is never
        // vetoed here.
        OriginJNIFunctions.originChartboostShouldDisplayInterstitial(location);
        return true;
    }
    @Override
    public void didDisplayInterstitial(String location)
    {
        Log.d("chartboost", "chartboost: delegate: did display interstitial at location " + location);
    }
    @Override
    public void didDismissInterstitial(String location)
    {
        OriginJNIFunctions.originChartboostDidDismissInterstitial(location);
    }
    @Override
    public void didClickInterstitial(String location)
    {
    	
    }
    @Override
    public void didCloseInterstitial(String location)
    {

    }
    @Override
    public boolean shouldRequestInterstitial(String location)
    {
        // Always allows the request; only logging happens.
        Log.d("chartboost", "chartboost: delegate: should request interstitial at location " + location);
        return true;
    }

    // -----------------------------------------------------------------
    // Rewarded Video

    public static boolean hasRewardedVideo(String location)
    {
        return Chartboost.hasRewardedVideo(location);
    }

    public static void cacheRewardedVideo(String location)
    {
        Chartboost.cacheRewardedVideo(location);
    }

    public static void showRewardedVideo(String location)
    {
        Chartboost.showRewardedVideo(location);
    }

    @Override
    public void didCacheRewardedVideo(String location)
    {
        OriginJNIFunctions.originChartboostDidCacheRewardedVideo(location);
    }
    @Override
    public void didCompleteRewardedVideo(String location, int reward)
    {
        // The reward amount from the SDK is passed through unchanged.
        OriginJNIFunctions.originChartboostDidCompleteRewardedVideo(location, reward);
    }
    @Override
    public boolean shouldDisplayRewardedVideo(String location)
    {
        // As with interstitials, the receiver is told but the video is always allowed to show.
        OriginJNIFunctions.originChartboostShouldDisplayRewardedVideo(location);
        return true;
    }
    @Override
    public void didCloseRewardedVideo(String location)
    {
        OriginJNIFunctions.originChartboostDidCloseRewardedVideo(location);
    }
    @Override
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error)
    {
        Log.w("chartboost", "didFailToLoadRewardedVideo: " + error.toString());
        // Uses the same error mapping as interstitial failures, so both ad types share one set of
        // codes.
        OriginJNIFunctions.originChartboostDidFailToLoadRewardedVideo(location, getOriginErrorCode(error));
    }
    @Override
    public void didDisplayRewardedVideo(String location)
    {
        // Display is only logged; nothing is forwarded for this event.
        Log.d("chartboost", "chartboost: delegate: did display rewarded video at location " + location);
    }
}
