/*
 * One method that takes the Application; FMAdjustStub implements it with an empty body.
 */
package com.obritra;

import android.app.Application;

public interface FMAdjustInterface {
    void initialize(Application application);
}
