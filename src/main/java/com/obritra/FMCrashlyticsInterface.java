/*
 * Two void methods, one of them set up with an Activity; FMCrashlyticsStub ignores both.
 */
package com.obritra;

import android.app.Activity;

public interface FMCrashlyticsInterface {
    void initialize(Activity activity);
    void crash(String message);
}
