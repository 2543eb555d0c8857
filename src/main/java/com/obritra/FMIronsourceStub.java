package com.obritra;

import android.app.Activity;

// Ironsource is off in this build: nothing is available.
public class FMIronsourceStub implements FMIronsourceInterface {
    @Override public boolean isAvailable() { return false; }
    @Override public void onResume(Activity activity) {}
    @Override public void onPause(Activity activity) {}
}
