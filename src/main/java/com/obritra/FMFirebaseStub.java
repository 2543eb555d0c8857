package com.obritra;

import android.content.Intent;

// Firebase is off in this build (AppVars.isFirebaseEnabled() is false): dynamic links are not followed.
public class FMFirebaseStub implements FMFirebaseInterface {
    @Override public void doDynamicLinks(Intent intent) {}
}
