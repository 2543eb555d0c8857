/*
 * Implements FMObbDownloaderInterface by forwarding each call to one ObbDownloader created in the
 * constructor.
 */
package com.jalsanex;

import android.app.NativeActivity;

import com.obritra.FMObbDownloaderInterface;

public class FMObbDownloader implements FMObbDownloaderInterface {
	
	public static final String TAG = "obb";
	
	/**
	 * Assigned only in the constructor and private, so it is never null once construction
	 * completes.
	 */
	private ObbDownloader proxy;
	
	public FMObbDownloader() {
		proxy = new ObbDownloader();
	}
	
	@Override
	public String getMainObb() {
		return proxy.getMainObb();
	}
	
	@Override
	public String getPatchObb() {
		return proxy.getPatchObb();
	}
	
	@Override
	public boolean download() {
		return proxy.download();
	}
	
	@Override
	public void verifyObb() {
		proxy.verifyObb();
	}
	
	@Override
	public boolean checkIfVerifyNeeded() {
		return proxy.checkIfVerifyNeeded();
	}

	@Override
	public boolean expansionFilesDelivered() {
		return proxy.expansionFilesDelivered();
	}
	
	@Override
	public void connectIfPossible(NativeActivity nativeActivity) {
		// When the proxy's client stub is null, connect does nothing, so it is safe to call at any
		// time.
		if (proxy.mDownloaderClientStub!=null) {
			proxy.mDownloaderClientStub.connect(nativeActivity);
		}
	}
	@Override
	public void disconnectIfPossible(NativeActivity nativeActivity) {
		// Same null guard as connect, so disconnect without a stub is silently skipped.
		if (proxy.mDownloaderClientStub!=null) {
			proxy.mDownloaderClientStub.disconnect(nativeActivity);
		}
	}
	
}
