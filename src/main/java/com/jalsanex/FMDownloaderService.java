package com.jalsanex;

import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FMDownloaderService extends DownloaderService {
	
    // You must use the public key belonging to your publisher account
    public String getPublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    public byte[] getSALT() {
        return AppVars.SALT;
    }

    public String getAlarmReceiverClassName() {
        return FMAlarmReceiver.class.getName();
    }
    
}
