/*
 * Paths of the main and patch expansion files, starting a download, verification, a delivery
 * check, and connecting to or disconnecting from a NativeActivity.
 */
package com.obritra;

import android.app.NativeActivity;

public interface FMObbDownloaderInterface {
    String getMainObb();
    String getPatchObb();
    boolean download();
    void verifyObb();
    boolean checkIfVerifyNeeded();
    boolean expansionFilesDelivered();
    void connectIfPossible(NativeActivity nativeActivity);
    void disconnectIfPossible(NativeActivity nativeActivity);
}
