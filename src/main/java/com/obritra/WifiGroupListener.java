package com.obritra;

public interface WifiGroupListener {

	/**
	 * Callback that receives one raw byte packet together with the peer it names.
	 */
	public void onDataReceivedFromPeer(WifiPeer peer, byte[] packet);
}
