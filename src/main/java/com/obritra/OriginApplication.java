/*
 * Sets up the shared FMAdjustInterface when the application process starts, taking it from AppVars
 * unless one is already assigned.
 */
package com.obritra;

import androidx.multidex.MultiDexApplication;

import com.obritra.game.AppVars;

public class OriginApplication extends MultiDexApplication {

    public static FMAdjustInterface adjustInterface;

    @Override
    public void onCreate() {
        super.onCreate();

        // An interface assigned earlier is kept.
        if(adjustInterface == null) {
            adjustInterface = AppVars.getAdjustInterface();
        }
        adjustInterface.initialize(this);
    }
}
