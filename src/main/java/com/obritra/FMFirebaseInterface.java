/*
 * Takes an incoming Intent and returns nothing; FMFirebaseStub ignores that Intent.
 */
package com.obritra;

import android.content.Intent;

public interface FMFirebaseInterface {
    void doDynamicLinks(Intent intent);
}
