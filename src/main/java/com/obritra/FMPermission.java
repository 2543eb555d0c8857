/*
 * Holds one runtime permission's name, description and required flag, plus a cached granted flag.
 * The cached flag is checked through OriginNativeActivity.nativeActivity, which must be set before
 * an instance is built; setIsGranted overrides it until the next refresh.
 */
package com.obritra;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class FMPermission {
    private String name;
    private String description;
    private boolean required; // if set to true, will be required to start the game
    private boolean granted;

    public FMPermission(String name, String description, boolean required) {
        this.name = name;
        this.description = description;
        this.required = required;
        granted = false;
        refreshGrantedStatus();
    }

    public void setIsGranted(boolean granted) {
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public void refreshGrantedStatus() {
        // Granted only when the check returns PERMISSION_GRANTED; any other result clears the
        // flag.
        granted = ContextCompat.checkSelfPermission(OriginNativeActivity.nativeActivity, name) == PackageManager.PERMISSION_GRANTED;
    }
}
