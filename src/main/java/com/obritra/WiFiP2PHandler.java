/*
 * Wraps Android's Wi-Fi P2P service for local multiplayer. The constructor gets WifiP2pManager and
 * opens a channel on the activity's main looper. It gives both to a WifiGroupManager that serves
 * as both DNS-SD response listeners and as the broadcast receiver for P2P state, peer, connection
 * and device-change intents. The public methods mostly delegate hosting, searching, connecting and
 * sending data to that group manager. The handler also remembers the last search terms so that a
 * search can be restarted. onPause and onResume unregister and re-register the receiver behind a
 * flag, so a second pause or resume in a row does nothing.
 */
package com.obritra;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

// Important: make sure to add the following to AndroidManifest:
//	<uses-permission android:name="android.permission.CHANGE_WIFI_STATE"></uses-permission>
//  <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"></uses-permission>
//
// Note: may need: <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION"></uses-permission>
//  <uses-permission android:name="android.permission.ACCESS_WIFI_STATE" /> may also be needed for accessing connectivity/wifi info

public class WiFiP2PHandler {
    public static final String TAG = "wifi_p2p";

    private WifiP2pManager wifiManager;
    private WifiP2pManager.Channel wifiChannel;

    /**
     * Handles the listener, receiver and group work behind most of the public methods.
     */
    private WifiGroupManager groupManager;
    private IntentFilter mIntentFilter;
    /**
     * Prevents a double unregister, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean registeredReceiver;

    /**
     * Set by findWifiServers so that restartFindWifiServers can repeat the same search; both stay
     * null until the first search.
     */
    private String lastSearchGroupTypeAndKey;
    private String lastSearchDisplayName;

    public WiFiP2PHandler() {
        Log.d(TAG, "creating wifi p2p handler");

        wifiManager = (WifiP2pManager) OriginNativeActivity.nativeActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        if(wifiManager != null) {
            // Passing null as the channel listener means there is no callback if the framework
            // loses the channel.
            wifiChannel = wifiManager.initialize(OriginNativeActivity.nativeActivity, OriginNativeActivity.nativeActivity.getMainLooper(), null);
            groupManager = new WifiGroupManager(wifiManager, wifiChannel);
            // The same object receives both service responses and TXT record responses.
            wifiManager.setDnsSdResponseListeners(wifiChannel, groupManager, groupManager);

            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

            // Indicates a change in the list of available peers.
            mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

            // Indicates the state of Wifi P2P connectivity has changed.
            mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

            // Indicates this device's details have changed.
            mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            // Cleared first because registerReceiver returns early while the flag is set.
            registeredReceiver = false;
            registerReceiver();
        }

        // Reset even when P2P is unavailable, so restartFindWifiServers reports the missing-terms
        // error rather than searching.
        lastSearchGroupTypeAndKey = null;
        lastSearchDisplayName = null;
    }

    /**
     * Returns false when the system offered no P2P service; in that case no channel, group manager
     * or intent filter was created.
     */
    public boolean wasSuccessfullyInitialized() {
        return wifiManager != null;
    }

    public boolean isAvailable() {
        // The check on wifiManager comes first, so groupManager is not read when initialization
        // failed.
        return wifiManager != null && groupManager.isAvailable();
    }

    public boolean hasMatch() {
        return groupManager.getCurrentGroup() != null;
    }

    public String getThisDeviceId() {
        // The device id and name are static on WifiGroupManager. An empty string is returned until
        // they are set, so callers never receive null.
        if(WifiGroupManager.thisDeviceId == null) {
            return "";
        }
        return WifiGroupManager.thisDeviceId;
    }

    public String getThisDeviceName() {
        if(WifiGroupManager.thisDeviceName == null) {
            return "";
        }
        return WifiGroupManager.thisDeviceName;
    }

    public String startLocalMatchRoom(String groupTypeAndKey, String displayName) {
        return groupManager.startNewGroup(groupTypeAndKey, displayName);
    }

    public String findWifiServers(String groupTypeAndKey, String displayName) {
        lastSearchGroupTypeAndKey = groupTypeAndKey;
        lastSearchDisplayName = displayName;
        // Every count-like argument this class passes to the group manager is 5.
        return groupManager.startSearchingForGroups(groupTypeAndKey, displayName, 5);
    }

    public String restartFindWifiServers() {
        if(lastSearchGroupTypeAndKey == null || lastSearchDisplayName == null) {
            Log.e(TAG, "Error: Trying to restart local match search, but search terms don't exist. Please restart local match process.");
            OriginNativeActivity.showToast("Error: Trying to restart local match search, but search terms don't exist. Please restart local match process.", true);
            // Returns an empty string in place of the group manager's result, after logging the
            // error and showing a toast.
            return "";
        }
        return groupManager.startSearchingForGroups(lastSearchGroupTypeAndKey, lastSearchDisplayName, 5);
    }

    public void disconnectPlayerFromOthers(String deviceId) {
        groupManager.disconnectPlayerFromOthers(deviceId);
    }

    public void finishMatchmaking() {
        groupManager.finishMatchmaking();
    }

    public void stopBroadcastingHostedGroup() {
        groupManager.stopBroadcastingHostedGroup(5);
    }

    public void resumeBroadcastingHostedGroup() {
        groupManager.broadcastHostedGroup(5);
    }

    /**
     * Tears the match down in order: stop searching and broadcasting, drop the group manager's
     * groups, then ask the framework to remove any P2P group and cancel any pending connect. The
     * last two calls are asynchronous; their results arrive later on the main looper, and only
     * failures are logged, with the reason code.
     */
    public void endMatch() {
        Log.d(TAG, "cancelling wifip2p matching");
        groupManager.stopSearchingForGroups(5);
        groupManager.stopBroadcastingHostedGroup(5);
        groupManager.removeAllGroups();
        wifiManager.removeGroup(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                Log.d(TAG, "endMatch: removeGroup failure: " + reason);
            }
        });

        wifiManager.cancelConnect(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                Log.d(TAG, "endMatch: cancelConnect failure: " + reason);
            }
        });
    }

    public void connectToWifiServer(String deviceId) {
        Log.d(TAG, "trying to wifi connect to: " + deviceId);
        WifiGroup chosenGroup = groupManager.getGroupCreatedBy(deviceId);
        // An unknown device id ends the match with an error reason and reports the message instead
        // of attempting a connection.
        if(chosenGroup == null) {
            Log.e(TAG, "Error: trying to connect to a group, but it does not exist. Please recreate the group and try again.");
            OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
            OriginJNIFunctions.originOnMatchMakingError("Error: trying to connect to a group, but it does not exist. Please recreate the group and try again.");
            return;
        }

        groupManager.connectToGroup(chosenGroup, 5);
    }

    public void sendMatchData(byte[] data, boolean reliable, String[] targets) {
        // With no current group, the data is dropped after a log entry rather than queued.
        if(groupManager.getCurrentGroup() == null) {
            Log.e(TAG, "trying to send match data, but not connected to a group");
            return;
        }
        groupManager.getCurrentGroup().sendData(data, reliable, targets);
    }

    /**
     * Paired with onResume so that the receiver stays unregistered while the activity is paused.
     */
    public void onPause() {
        unregisterReceiver();
    }

    public void onResume() {
        registerReceiver();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private functions
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void registerReceiver() {
        if(registeredReceiver) {
            return;
        }
        registeredReceiver = true;
        // Registers the group manager with the filter built in the constructor; calling this when
        // P2P was unavailable would pass null objects.
        OriginNativeActivity.nativeActivity.registerReceiver(groupManager, mIntentFilter);
    }

    private void unregisterReceiver() {
        if(!registeredReceiver) {
            return;
        }
        registeredReceiver = false;
        OriginNativeActivity.nativeActivity.unregisterReceiver(groupManager);
    }
}
