/*
 * Takes the one network callback the booted activity registered and calls it by hand with a fake
 * network. After each event it checks isNetworkAvailable and isWifiAvailable. Wi-Fi depends on
 * both the active network's type and the capabilities given to onCapabilitiesChanged, and onLost
 * clears both. Wi-Fi P2P state is driven separately through Wifi.p2pEnabled.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

// reachability as the activity's network callback learns it, and Wi-Fi P2P as its broadcast says
@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest {
    @Test
    public void networkCallbackSetsReachability() throws Exception {
        OriginNativeActivity activity = Game.bootToStart();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one callback is expected, so registering twice would fail here.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(100);

        // The active network info is set before onAvailable, so the callback sees a mobile
        // network: network available, Wi-Fi not.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        callback.onAvailable(network);
        assertTrue(OriginNativeActivity.isNetworkAvailable());
        assertFalse(OriginNativeActivity.isWifiAvailable()); // metered

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Capabilities with the Wi-Fi transport make Wi-Fi available even though the active info
        // is still mobile. Empty capabilities take it away again.
        callback.onCapabilitiesChanged(network, wifi);
        assertTrue(OriginNativeActivity.isWifiAvailable());
        callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance());
        assertFalse(OriginNativeActivity.isWifiAvailable());

        // Losing the network clears both flags.
        callback.onLost(network);
        assertFalse(OriginNativeActivity.isNetworkAvailable());
        assertFalse(OriginNativeActivity.isWifiAvailable());

        // With a Wi-Fi active network, onAvailable alone is enough, with no capabilities event.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        callback.onAvailable(network);
        assertTrue(OriginNativeActivity.isWifiAvailable()); // not metered

        assertFalse(OriginNativeActivity.isWifiP2pAvailable());
        Wifi.p2pEnabled(true);
        assertTrue(OriginNativeActivity.isWifiP2pAvailable());
        Wifi.p2pEnabled(false);
        assertFalse(OriginNativeActivity.isWifiP2pAvailable());
    }
}
