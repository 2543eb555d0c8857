package com.obritra;

import android.app.Activity;

// Crashlytics is off in this build: nothing is reported.
public class FMCrashlyticsStub implements FMCrashlyticsInterface {
    @Override public void initialize(Activity activity) {}
    @Override public void crash(String message) {}
}
