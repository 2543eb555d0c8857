// Stand-in for ru.lenovo.banner_2, an ad banner service this project cannot get: it shows nothing.
package ru.lenovo;

import android.app.Activity;

public class banner_2 {
    public static void lenovo(Activity activity) {}
}
