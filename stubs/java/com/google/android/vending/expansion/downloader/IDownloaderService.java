// Stand-in for the APK expansion downloader library: the client's handle on the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library's interface also carries pause, resume and abort requests.
 */
public interface IDownloaderService {
    // asks the service to report its state to the client behind this messenger
    void onClientUpdated(Messenger clientMessenger);
}
