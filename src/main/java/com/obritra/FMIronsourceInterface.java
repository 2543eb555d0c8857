/*
 * An availability check plus pause and resume hooks that take the Activity; FMIronsourceStub
 * answers false and ignores both hooks.
 */
package com.obritra;

import android.app.Activity;

public interface FMIronsourceInterface {
    boolean isAvailable();
    void onResume(Activity activity);
    void onPause(Activity activity);
}
