// Stand-in for the APK expansion downloader library's download service. Downloading needs Google Play's
// licence server to hand out the files' addresses; here that server always refuses, so every client
// that connects is told STATE_FAILED_UNLICENSED and nothing is ever downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final String TAG = "LVLDL";

    // no download was ever completed here, so the licence check is always required
    public static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent, Class<?> serviceClass) {
        Intent fileIntent = new Intent(context, serviceClass);
        fileIntent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(fileIntent);
        return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
    }

    // the service's end of a client connection
    public static Messenger bind() {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null) {
                    Log.w(TAG, "licence check refused: the files cannot be downloaded");
                    Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
                    m.arg1 = IDownloaderClient.STATE_FAILED_UNLICENSED;
                    try {
                        msg.replyTo.send(m);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return bind().getBinder();
    }
}
