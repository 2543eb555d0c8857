/*
 * A TV activity that registers itself as the shared native activity before the parent onCreate
 * runs.
 */
package com.obritra;

import android.os.Bundle;

public class OriginNativeActivityTV extends OriginNativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        nativeActivity = this;

        super.onCreate(savedInstanceState);
    }
}
