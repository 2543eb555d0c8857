/*
 * Declares the entry points through which Java code passes platform, network, matchmaking, store
 * and ad events into the engine's native library. Every method is static and native, so each body
 * lives in the loaded shared library and is bound through JNI by class and method name. Because
 * the methods are static, native code receives the class rather than an instance. Calling any of
 * them before the library is loaded throws UnsatisfiedLinkError. WiFiP2PHandler, for example,
 * reports a failed connection through originOnMatchEnd and originOnMatchMakingError.
 */
package com.obritra;

import android.app.NativeActivity;

import java.util.Map;

public class OriginJNIFunctions {
    /**
     * The answer comes entirely from the native side; Java keeps no copy of it.
     */
    public static native boolean originIsDebug();


    //
    // origin engine calls into JNI
    //
    public static native void originLogOutPlayer();

    /**
     * The return type is void, so Java learns nothing about whether the engine consumed the press.
     */
    public static native void originOnBackBtn();

    /**
     * The string crosses unchanged; a null reference arrives in native code as a null jstring.
     */
    public static native void originOnBootUpFromNotificationEvent(String param);

    // Allows user to change the app orientation (e.g., portrait, landscape, etc.)
    // if we want the user's game to force the game into a certain orientation at all times.
    /*! \return The bootUpOrientation saved in AppPrefs. */
    public static native int originGetBootUpOrientationAppPreference(int savedOrientation, int allowedOrientations);
    /**
     * Takes no arguments, so whatever orientation set it applies is read or held by native code.
     */
    public static native void originApplyAllowedOrientations();

    /**
     * Both bug-report calls take a single string and return nothing; the Low variant below differs
     * only in which native function receives the text.
     */
    public static native void originLogBugReport(String s);
    public static native void originLogBugReportLow(String s);
    public static native void originAppEntry();

    /**
     * The update and receive calls share one signature, a text plus an int id, so they differ only
     * in which native function runs.
     */
    public static native void originUpdateInputText(String text, int glInputId);
    public static native void originReceiveInputText(String text, int glInputId);


    // sets the has vibrate state from native
    public static native void originSetHasVibrate(boolean hasVibrate);


    // onRequestEvent native call to nativeActivity and pass byte array
    // type = 0 = fail / error
    // type = 1 = complete
    // type = 2 = progress, sending post data
    // type = 3 = progress, receiving post data
    public static native void originOnRequestEvent(int requestId, int type, byte[] data, int size, int curSent, int totalSent, int curReceived, int totalReceived);

    // Android Notch, pass bounds to engine
    public static native void originSetSafeInsets(double left, double top, double right, double bottom);


    //
    // events into app
    //
    public static native void originStart(NativeActivity nativeActivityObj);
    /**
     * Takes no arguments, unlike originStart above, which is handed the NativeActivity object
     * itself.
     */
    public static native void originRestart();

    // refreshes the personalization checkbox values
    public static native void origin_onRefreshedPersonalizedAdsAllowed(boolean showPersonalizedAds);


    //
    // Cloud Data Manager stuff
    //

    public static native void originOnPlayerAuthenticated();
    /**
     * The local-player calls pair a user id with a name, and the state-change calls add an int
     * state.
     */
    public static native void originSyncLocalPlayer(String userId, String displayName);
    public static native void originLocalPlayerChangedState(String userId, String userName, int state);
    public static native void originPlayerChangedState(String accountId, int state);

    // online multiplayer
    public static native void originOnMatchMakingError(String message);
    /**
     * WiFiP2PHandler.connectToWifiServer calls this with
     * OriginNativeActivity.END_MATCH_REASON_ERROR when the chosen group is missing, and then calls
     * originOnMatchMakingError with the message. Native code therefore sees the match end before
     * it gets the error text.
     */
    public static native void originOnMatchEnd(int state);

    /**
     * The three String arrays cross as separate Java object arrays, so native code reads each
     * element through JNI array accessors.
     */
    public static native void originOnRoomConnected(String[] accountIds, String[] accountNames, String[] accountTags);
    public static native void originOnReceivedInvite(String invitationId, int invitationType);

    /**
     * The data arrives as a jbyteArray, which native code has to copy or pin before reading the
     * bytes.
     */
    public static native void originOnMatchDataReceived(String accountId, byte[] data);

    public static native void originOnCloudData(byte[] data);
    /**
     * Carries only two ints, an event type and an error code, and no payload.
     */
    public static native void originOnCloudEvent(int eventType, int errorCode);


    //
    // Firebase Cloud Firestore functions
    //

    public static native void origin_firestore_onSuccess(int requestId, long handle);
    /**
     * Unlike the neighbouring callbacks, this one has no request id, only the handle. The Map
     * arrives as a plain Java object, so native code must call its methods through JNI to read the
     * fields.
     */
    public static native void origin_firestore_onSuccessWithDocument(long handle, String documentId, String path, Map<String, Object> values);
    public static native void origin_firestore_onDynamicLink(int responseId, String link);
    public static native void origin_firestore_onError(int responseId, long handle, int errorCode, String errorMessage);
    public static native void origin_firestore_onListenerResult(int responseId, String collectionName, String documentId, Map<String, Object> contents, int numDocuments);
    /**
     * The transaction pair is keyed on callbackId, and both success and failure also report
     * pendingWrites.
     */
    public static native void origin_firestore_onTransactionSuccess(int callbackId, long handle, int pendingWrites);
    public static native void origin_firestore_onTransactionError(int callbackId, long handle, int errorCode, String errorMessage, int pendingWrites);



    //
    // Heyzap interstitials
    //
    public static native void origin_heyzap_icb_didHideAdWithTag(String tag);
    /**
     * In the interstitial and rewarded-video groups, only the fail-to-show callback adds an int
     * errorType; every other callback in those groups passes just the tag.
     */
    public static native void origin_heyzap_icb_didFailToShowAdWithTag(String tag, int errorType);
    public static native void origin_heyzap_icb_didFailToReceiveAdWithTag(String tag);
    public static native void origin_heyzap_icb_didClickAdWithTag(String tag);
    public static native void origin_heyzap_icb_didReceiveAdWithTag(String tag);
    public static native void origin_heyzap_icb_didShowAdWithTag(String tag);

    //
    // Heyzap rewarded videos
    //
    public static native void origin_heyzap_rvcb_didFailToReceiveAdWithTag(String tag);
    public static native void origin_heyzap_rvcb_didReceiveAdWithTag(String tag);
    public static native void origin_heyzap_rvcb_didFailToShowAdWithTag(String tag, int errorType);
    public static native void origin_heyzap_rvcb_didCompleteAdWithTag(String tag);
    public static native void origin_heyzap_rvcb_didFailToCompleteAdWithTag(String tag);
    public static native void origin_heyzap_rvcb_didClickAdWithTag(String tag);
    public static native void origin_heyzap_rvcb_didHideAdWithTag(String tag);
    public static native void origin_heyzap_rvcb_didShowAdWithTag(String tag);

    //
    // Heyzap offer wall
    //
    public static native void origin_heyzap_owcb_onError(String message);
    /**
     * productId crosses as a double, not as a string or an int.
     */
    public static native void origin_heyzap_owcb_onSuccess(String reward, double productId);
    public static native void origin_heyzap_owcb_didReceiveAdWithTag(String tag);
    public static native void origin_heyzap_owcb_didShowAdWithTag(String tag);
    public static native void origin_heyzap_owcb_didHideAdWithTag(String tag);

    // In App
    // This may happen on startup when the local app store cache is refreshed.
    // These will be called every time, but typically an optimization is needed where you only re-apply these when the data changes.
    public static native void originOnRequestedProductsInfoChanged(boolean newData);
    /**
     * Each available product is sent as a separate call, with the price in three forms:
     * priceString, priceAscii and the numeric priceAmount.
     */
    public static native void originAddAvailableProduct(String productId, String title, String description, String priceString, String priceAscii, double priceAmount);
    /**
     * purchased and issuedSuccessfully are separate flags, so a result can report a purchase as
     * made while issuing it failed.
     */
    public static native void originOnPurchaseResult(int purchaseType, String stateStorageID, int tag, String title, String description, boolean purchased, boolean issuedSuccessfully);


    public static native void originChartboostShouldDisplayInterstitial(String location);
    public static native void originChartboostDidCacheInterstitial(String location);
    /**
     * Load failures carry an int errorCode along with the location, as does the rewarded-video
     * load failure below; the other callbacks in this group carry only the location.
     */
    public static native void originChartboostDidFailToLoadInterstitial(String location, int errorCode);
    public static native void originChartboostDidDismissInterstitial(String location);

    public static native void originChartboostShouldDisplayRewardedVideo(String location);
    public static native void originChartboostDidCacheRewardedVideo(String location);
    public static native void originChartboostDidFailToLoadRewardedVideo(String location, int errorCode);
    public static native void originChartboostDidCloseRewardedVideo(String location);
    /**
     * The only callback in this group that carries an int reward.
     */
    public static native void originChartboostDidCompleteRewardedVideo(String location, int reward);

    /**
     * Delivers all four strings in one call, so native code gets the title, body and both button
     * labels together.
     */
    public static native void origin_consent_refreshStrings(String title, String body, String accept, String decline);


    /**
     * Interstitial and rewarded-video events arrive as an int eventType with an int statusCode and
     * no tag; the location variant swaps the status code for a placement string.
     */
    public static native void origin_ironsource_onInterstitialEvent(int eventType, int statusCode);
    public static native void origin_ironsource_onRewardedVideoEvent(int eventType, int statusCode);
    public static native void origin_ironsource_onRewardedVideoEventWithLocation(int eventType, String placement);
    public static native void origin_ironsource_onRewardedVideoComplete(String placementName, String rewardName, int rewardAmount);
    public static native void origin_ironsource_onOfferwallEvent(int statusCode, int errorId);
    /**
     * Reports two counts, credits and totalCredits.
     */
    public static native void origin_ironsource_onOfferwallComplete(int credits, int totalCredits);
}
