package com.obritra;

import android.app.Application;

// Adjust is off in this build: nothing is tracked.
public class FMAdjustStub implements FMAdjustInterface {
    @Override public void initialize(Application application) {}
}
