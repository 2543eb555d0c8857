package com.obritra;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

import stubs.ShadowWifiP2pServices;

// The broadcasts a device's Wi-Fi Direct service sends to the game, and the devices it finds
final class Wifi {
    /**
     * Every helper here sends through this, so each broadcast is followed by Game.idle before the
     * next step.
     */
    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Game.idle();
    }

    static void p2pEnabled(boolean enabled) {
        send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                enabled ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
    }

    // Wi-Fi P2P switched on, and this device's own address and name
    static void thisDevice(String address, String name) {
        p2pEnabled(true);
        send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(address, name, WifiP2pDevice.AVAILABLE)));
    }

    static WifiP2pDevice device(String address, String name, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        device.status = status;
        return device;
    }

    // this device joined a P2P group whose owner has this address
    static void connected(InetAddress ownerAddress, boolean isOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        info.groupOwnerAddress = ownerAddress;
        // The connection broadcast needs a connected TYPE_WIFI_P2P NetworkInfo beside the group
        // info.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    // Both ends of a local match in this one process, over loopback: the game hosts as the group owner, and a
    // second WifiGroup plays the client that joined it. Both ends share this device's id and name, and only
    // the owner gets the UDP port, so the client sends unreliable data over its channel.
    static final String DEVICE = "aa:aa:aa:aa:aa:aa";

    // the peer list comes peerListDelay ms after the group is formed, as it may on a device
    static WifiGroup hostAndJoin(String player, long peerListDelay) throws InterruptedException {
        thisDevice(DEVICE, "Arthur's tablet");
        OriginNativeActivity.startLocalMatchRoom("hc2-duel", player);
        Game.idle();
        // The second WifiGroup shares WifiGroupManager.instance with the game's own group.
        WifiGroup client = new WifiGroup(WifiGroupManager.instance);
        // Loopback as the owner address keeps both ends in this process.
        connected(InetAddress.getLoopbackAddress(), true);
        // A delay of 0 sends the peer list at once; 1500 makes the owner wait for it.
        Thread.sleep(peerListDelay);
        peersChanged(device(DEVICE, "Arthur's tablet", WifiP2pDevice.CONNECTED));
        client.setOwnerInfo(InetAddress.getLoopbackAddress().getHostAddress(), false);
        WifiGroup owner = WifiGroupManager.instance.getCurrentGroup();
        // Returns only once each end holds the other under DEVICE, since both share one device id.
        Game.waitFor(() -> owner.hasPeer(DEVICE) && client.hasPeer(DEVICE));
        return client;
    }

    // the peer list changed; the game asks for it
    static void peersChanged(WifiP2pDevice... devices) {
        WifiP2pDeviceList list = new WifiP2pDeviceList();
        for (WifiP2pDevice device : devices) {
            list.update(device);
        }
        // With no devices the list is empty, and the owner drops every peer it had.
        ShadowWifiP2pServices.peers = list;
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }
}
