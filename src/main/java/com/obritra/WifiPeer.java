/*
 * Holds one remote device's id, name, match status, group roles and the communication channel to
 * it, and counts as connected only while it holds a channel. The disconnect mark supports the
 * mark-and-sweep pruning that the group manager runs on peer-list changes.
 */
package com.obritra;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

public class WifiPeer
{
    public static final String TAG = "wifi_peer";
    public String id, name;
    private int status;
    public boolean isGroupCreator, isGroupOwner;
    private WifiCommunicationChannel channel;
    private int numConnectedPeers;
    private boolean markedForDisconnect;

    /**
     * Sets only id and name; the other fields keep Java defaults of 0, false and null.
     */
    public WifiPeer(WifiP2pDevice device)
    {
        id = device.deviceAddress;
        name = device.deviceName;
        channel = null;
    }

    /**
     * Starts with unavailable status, no roles and no channel.
     */
    public WifiPeer(String deviceId, String deviceName, String deviceAddress)
    {
        id = deviceId;
        name = deviceName;
        status = OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_UNAVAILABLE;
        isGroupCreator = false;
        isGroupOwner = false;
        channel = null;
        numConnectedPeers = 0;
        markedForDisconnect = false;
    }

    public boolean isConnected() {
        return channel != null;
    }

    public void cancelMarkedDisconnect()
    {
        markedForDisconnect = false;
    }

    public void markForDisconnect()
    {
        markedForDisconnect = true;
    }

    public boolean isMarkedForDisconnect()
    {
        return markedForDisconnect;
    }

    public void setStatus(int newStatus)
    {
        status = newStatus;
        Log.d(TAG, "set peer status: " + id + " " + getStatusString());
    }

    /**
     * Closing and nulling the channel makes isConnected false and lets setChannel accept a new
     * one.
     */
    public void disconnect()
    {
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
    }

    /**
     * Refuses to replace an existing channel, so call disconnect first.
     */
    public void setChannel(WifiCommunicationChannel newChannel)
    {
        if (channel != null) {
            Log.e(TAG, "error, trying to set peer channel, but already has one");
            return;
        }
        channel = newChannel;
    }

    public WifiCommunicationChannel getChannel()
    {
        return channel;
    }

    /**
     * Null while no channel is set.
     */
    public String getAddress() {
        if (channel != null) return channel.address;
        else return null;
    }

    public int getNumConnectedPeers() {
        return numConnectedPeers;
    }

    public void setNumConnectedPeers(int num) {
        numConnectedPeers = num;
    }

    /**
     * Used only for logging; any status not listed gives "unknown".
     */
    private String getStatusString()
    {
        if (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_UNAVAILABLE) return "unavailable";
        if (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_AVAILABLE) return "available";
        if (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTING) return "connecting";
        if (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED) return "connected";
        if (status == OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_DISCONNECTED) return "disconnected";
        return "unknown";
    }
}
