package com.jalsanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

// woken by the downloader's alarms: starts the download service again if the files still need it
public class FMAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, FMDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ObbDownloader.TAG, "Cannot find own package: " + e);
        }
    }
}
