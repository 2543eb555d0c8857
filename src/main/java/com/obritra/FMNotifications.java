package com.obritra;

import android.util.Log;

public class FMNotifications {
    public static final String EXTRA_NOTIFICATION_KEY = "fm_notification_key";

    // hands the key of the notification that opened the app to origin, once
    public static void init() {
        String key = OriginNativeActivity.nativeActivity.getIntent().getStringExtra(EXTRA_NOTIFICATION_KEY);
        if (key != null) {
            Log.d("fmnotifications", "booted up from notification: " + key);
            OriginJNIFunctions.originOnBootUpFromNotificationEvent(key);
        }
    }

    public static void onPause() {
    }

    public static void onResume() {
    }
}
