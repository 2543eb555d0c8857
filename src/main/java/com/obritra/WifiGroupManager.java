/*
 * Coordinates Wi-Fi Direct matchmaking. A host advertises a DNS-SD service whose TXT record
 * carries the group type, name and id. A searcher registers a service request, runs discovery, and
 * turns each matching advertisement into a WifiGroup that it reports to the native side as an
 * available player. As a broadcast receiver it also tracks whether P2P is enabled, this device's
 * address, owner info on new connections and peer-list changes, which prune disconnected peers.
 * Most platform calls are asynchronous: a failure retries by calling the same method with a count
 * one lower, and once the count runs out the failure goes to error().
 */
package com.obritra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class WifiGroupManager extends BroadcastReceiver
                              implements WifiP2pManager.DnsSdServiceResponseListener,
                                         WifiP2pManager.DnsSdTxtRecordListener,
                                         WifiP2pManager.PeerListListener,
                                         WifiP2pManager.ConnectionInfoListener,
                                         WifiGroupListener
{
    public static final String TAG = "wifi_grp_manager";
    /**
     * Single-letter keys of the TXT record map. broadcastHostedGroup writes them and
     * onDnsSdTxtRecordAvailable reads them, so both sides must use the same keys.
     */
    public static final String FIELD_GROUP_TYPE = "t";
    public static final String FIELD_GROUP_NAME = "n";
    public static final String FIELD_GROUP_ID = "i";
    /**
     * Set from THIS_DEVICE_CHANGED broadcasts in onReceive. While it is null, startNewGroup and
     * startSearchingForGroups report ERROR_DEVICE_ID_IS_NULL and return "".
     */
    public static String thisDeviceId;
    public static String thisDeviceName;

    /**
     * Static and overwritten by every construction, so it refers to the most recently created
     * manager.
     */
    public static WifiGroupManager instance;

    private WifiP2pManager wifiManager;
    private WifiP2pManager.Channel wifiChannel;
    /**
     * Keyed by group id. It holds either the hosted group or the groups found while searching,
     * plus the joined one.
     */
    private HashMap<String, WifiGroup> groups;
    /**
     * The service response and the TXT record for one host can arrive in either order. These two
     * maps and the pending set pair them up by device address, and stopSearchingForGroups clears
     * all three together.
     */
    private HashMap<String, String> foundGroupNames; // maps peer device address to group name
    private HashMap<String, String> foundGroupIds; // maps peer device address to group id
    private HashSet<String> pendingGroupCreatorIds; // creators whose service was found before their txt record
    /**
     * The group being hosted or joined. While it is non-null, startNewGroup and connectToGroup
     * refuse with ERROR_CURRENT_GROUP_EXISTS.
     */
    private WifiGroup currentGroup;
    /**
     * Non-null only while a search is active. The discovery callbacks ignore results when it is
     * null and otherwise compare each result against it.
     */
    private String groupTypeQuery;
    /**
     * Starts false and changes only on the P2P state broadcast, so every start call fails until
     * that broadcast arrives.
     */
    private boolean wifiP2pEnabled;
    /**
     * Set before the asynchronous calls finish, so a second broadcast call made while one is
     * pending returns at the guard.
     */
    private boolean broadcastingHostedGroup;

    /**
     * Codes passed to error(), which maps each one to its message.
     */
    public static final int ERROR_WIFI_NOT_ENABLED = 1;
    public static final int ERROR_DEVICE_ID_IS_NULL = 2;
    public static final int ERROR_CURRENT_GROUP_EXISTS = 3;
    public static final int ERROR_CREATE_GROUP = 4;
    public static final int ERROR_ADD_LOCAL_SERVICE = 5;
    public static final int ERROR_CLEAR_LOCAL_SERVICE = 6;
    public static final int ERROR_DISCOVER_SERVICES = 7;
    public static final int ERROR_ADD_SERVICE_REQUEST = 8;
    public static final int ERROR_CLEAR_SERVICE_REQUESTS = 9;
    public static final int ERROR_CONNECT_TO_GROUP = 10;

    public WifiGroupManager(WifiP2pManager wifiManager, WifiP2pManager.Channel wifiChannel) {
        instance = this;
        this.wifiManager = wifiManager;
        this.wifiChannel = wifiChannel;
        wifiP2pEnabled = false;
        currentGroup = null;
        groupTypeQuery = null;
        groups = new HashMap<String, WifiGroup>();
        foundGroupIds = new HashMap<String, String>();
        foundGroupNames = new HashMap<String, String>();
        pendingGroupCreatorIds = new HashSet<String>();
        broadcastingHostedGroup = false;
    }

    public boolean isAvailable() {
        return wifiP2pEnabled;
    }

    /**
     * Returns this device's id once broadcasting has been started, or "" after reporting an error.
     * The checks run in order: P2P enabled, device id known, no current group. Example: with P2P
     * off, error(1, ...) ends matchmaking, informs the client and the method returns "".
     */
    public String startNewGroup(final String groupTypeAndKey,
                                String displayName)
    {
        if (!wifiP2pEnabled) {
            error(ERROR_WIFI_NOT_ENABLED, true, true, false);
            return "";
        }
        if (thisDeviceId == null) {
            error(ERROR_DEVICE_ID_IS_NULL, true, true, false);
            return "";
        }
        if (currentGroup != null) {
            error(ERROR_CURRENT_GROUP_EXISTS, true, true, false);
            return "";
        }

        // Drops any found groups and ends any search with no retries, so leftover TXT pairings
        // from a search cannot mix with hosting.
        removeAllGroups();
        stopSearchingForGroups(0);

        // add this match's info to group
        currentGroup = addNewGroup();
        currentGroup.groupType = groupTypeAndKey;
        currentGroup.groupName = displayName;
        currentGroup.setGroupCreator(thisDeviceId, displayName);
        thisDeviceName = displayName;

        // begin broadcasting
        final int numRetries = 5;
        // Five retries means up to six attempts in all before error() is called.
        broadcastHostedGroup(numRetries);

        return thisDeviceId;
    }

    /**
     * Clears local services, then adds one DNS-SD service for the current group. If either step
     * fails, stopBroadcastingHostedGroup(0) resets the flag and the method calls itself with one
     * retry fewer. Example: starting at 5, six failures in a row end in
     * error(ERROR_ADD_LOCAL_SERVICE or ERROR_CLEAR_LOCAL_SERVICE).
     */
    public void broadcastHostedGroup(final int numRetriesLeft)
    {
        // Does nothing while a broadcast is already under way or when there is nothing to host.
        if (broadcastingHostedGroup || currentGroup == null) return;
        Log.d(TAG, "broadcasting group: " + currentGroup.groupName);
        broadcastingHostedGroup = true;

        wifiManager.clearLocalServices(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess()
            {
                // removeAllGroups may have set currentGroup to null while clearLocalServices was
                // pending.
                if (currentGroup == null) return; // the group was removed meanwhile

                // build the service info describing this wifi group
                Map<String, String> groupInfo = new HashMap<String, String>();
                groupInfo.put(FIELD_GROUP_TYPE, currentGroup.groupType);
                groupInfo.put(FIELD_GROUP_NAME, currentGroup.groupName);
                groupInfo.put(FIELD_GROUP_ID, currentGroup.groupId);

                // The instance name is the group type, which searchers compare with their query in
                // onDnsSdServiceAvailable. The TXT map repeats the type for
                // onDnsSdTxtRecordAvailable.
                WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.
                    newInstance(currentGroup.groupType, "_presence._tcp", groupInfo);
                wifiManager.addLocalService(wifiChannel, serviceInfo, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess()
                    {
                        // do nothing, hope for the best
                    }

                    @Override
                    public void onFailure(int reason)
                    {
                        Log.e(TAG, "error calling addLocalService: " + reason + ", tries left: " + numRetriesLeft);
                        // Resetting the flag lets the retry below get past the guard at the top of
                        // broadcastHostedGroup.
                        stopBroadcastingHostedGroup(0); // need to make sure we leave the broadcasting state if addLocalService fails

                        // can we try again?
                        if (numRetriesLeft > 0)
                        {
                            broadcastHostedGroup(numRetriesLeft - 1);
                        }
                        else
                        {
                            // Ends matchmaking and informs the client.
                            error(ERROR_ADD_LOCAL_SERVICE, true, true, false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int reason)
            {
                Log.e(TAG, "error calling clearLocalServices: " + reason + ", tries left: " + numRetriesLeft);
                stopBroadcastingHostedGroup(0); // need to make sure we leave the broadcasting state if clearLocalServices fails

                // can we try again?
                if (numRetriesLeft > 0)
                {
                    broadcastHostedGroup(numRetriesLeft - 1);
                }
                else
                {
                    error(ERROR_CLEAR_LOCAL_SERVICE, true, true, false);
                }
            }
        });
    }

    /**
     * Clears the flag at once, then removes every local service asynchronously. When nothing is
     * being broadcast it returns without touching the platform.
     */
    public void stopBroadcastingHostedGroup(final int numRetriesLeft)
    {
        if (!broadcastingHostedGroup) return;
        Log.d(TAG, "stop broadcasting wifi group (tries left: " + numRetriesLeft + ")");
        broadcastingHostedGroup = false;

        wifiManager.clearLocalServices(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess()
            {
                // do nothing, hope for the best
            }

            @Override
            public void onFailure(int reason)
            {
                Log.d(TAG, "endMatch: clearLocalServices failure: " + reason + ", tries left: " + numRetriesLeft);
                if (numRetriesLeft > 0) stopBroadcastingHostedGroup(numRetriesLeft - 1);
            }
        });
    }

    /**
     * Runs clearServiceRequests, then addServiceRequest, then discoverServices, each only after
     * the previous one succeeds. A failure at any step undoes the search and restarts the whole
     * chain with one retry fewer. When no retries are left, it informs the client without ending
     * matchmaking.
     */
    public String startSearchingForGroups(final String groupTypeAndKey, final String displayName, final int numRetriesLeft)
    {
        if (!wifiP2pEnabled) {
            error(ERROR_WIFI_NOT_ENABLED, false, true, false); // don't need to clear up here
            return "";
        }
        if (thisDeviceId == null) {
            error(ERROR_DEVICE_ID_IS_NULL, false, true, false); // don't need to clear up here
            return "";
        }

        // Searching also drops a hosted group, because removeAllGroups clears currentGroup and
        // stops broadcasting.
        removeAllGroups();
        stopSearchingForGroups(0);

        // Set after stopSearchingForGroups, which nulls it, and before discovery starts, so the
        // callbacks filter against this query.
        groupTypeQuery = groupTypeAndKey;
        thisDeviceName = displayName;
        Log.d(TAG, "searching for nearby wifi groups: " + groupTypeAndKey);

        // clear out group requests if there are any, otherwise they'll keep collecting
        wifiManager.clearServiceRequests(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // create an SD-DNS service request and add it to the channel
                WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
                wifiManager.addServiceRequest(wifiChannel, serviceRequest, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        wifiManager.discoverServices(wifiChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                // do nothing, hope for the best
                            }

                            @Override
                            public void onFailure(int reason) {
                                Log.e(TAG, "checkForGroups: discoverServices failure: " + groupTypeQuery + ", " + reason);

                                // we need to undo the checkForGroups call
                                stopSearchingForGroups(0);

                                // can we try again?
                                if (numRetriesLeft > 0) {
                                    // The retry repeats the whole method, including
                                    // removeAllGroups and the precondition checks.
                                    startSearchingForGroups(groupTypeAndKey, displayName, numRetriesLeft - 1);
                                } else {
                                    error(ERROR_DISCOVER_SERVICES, false, true, false); // don't need to end match here
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.e(TAG, "checkForGroups: addServiceRequest failure: " + groupTypeQuery + ", " + reason);

                        // we need to undo the checkForGroups call
                        stopSearchingForGroups(0);

                        // can we try again?
                        if (numRetriesLeft > 0) {
                            startSearchingForGroups(groupTypeAndKey, displayName, numRetriesLeft - 1);
                        } else {
                            error(ERROR_ADD_SERVICE_REQUEST, false, true, false); // don't need to end match here
                        }
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "checkForGroups: clearServiceRequests failure: " + groupTypeQuery + ", " + reason);

                // we need to undo the checkForGroups call
                stopSearchingForGroups(0);

                // can we try again?
                if (numRetriesLeft > 0) {
                    startSearchingForGroups(groupTypeAndKey, displayName, numRetriesLeft - 1);
                } else {
                    error(ERROR_CLEAR_SERVICE_REQUESTS, false, true, false); // don't need to end match here
                }
            }
        });

        // Returned before the asynchronous chain finishes, so a non-empty result does not confirm
        // that discovery started.
        return thisDeviceId;
    }

    /**
     * Does nothing when no search is active. Otherwise it drops the pending pairing state and then
     * issues stopPeerDiscovery and clearServiceRequests independently, without waiting for either.
     */
    public void stopSearchingForGroups(final int numRetries)
    {
        // stop existing search if there is one
        if (groupTypeQuery == null) return;
        Log.d(TAG, "stop searching for nearby wifi groups");
        // Cleared before the asynchronous calls, so stale TXT entries cannot pair with service
        // responses from a later search.
        foundGroupIds.clear();
        foundGroupNames.clear();
        pendingGroupCreatorIds.clear();
        // Once this is null, scanningForGroups() is false and late discovery callbacks return at
        // once.
        groupTypeQuery = null;

        wifiManager.stopPeerDiscovery(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess()
            {
                // do nothing, hope for the best
            }

            @Override
            public void onFailure(int reason)
            {
                Log.d(TAG, "endMatch: stopPeerDiscovery failure: " + reason + ", tries left: " + numRetries);
                if (numRetries > 0) stopSearchingForGroups(numRetries - 1); // recursively try again
            }
        });

        wifiManager.clearServiceRequests(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess()
            {
                // do nothing, hope for the best
            }

            @Override
            public void onFailure(int reason)
            {
                Log.d(TAG, "endMatch: clearServiceRequests failure: " + reason + ", tries left: " + numRetries);
                if (numRetries > 0) stopSearchingForGroups(numRetries - 1); // recursively try again
            }
        });
    }

    /**
     * Claims the group, removes every other group from the map and connects to the creator's
     * device. The owner's address comes later from the connection-changed broadcast in onReceive.
     * On failure it resets currentGroup so the retry passes the currentGroup check. Other groups
     * are removed without disconnecting them or reporting them unavailable, unlike in
     * removeAllGroups.
     */
    public void connectToGroup(final WifiGroup group, final int numRetriesLeft)
    {
        // group must not be null, because it is dereferenced before any check.
        Log.d(TAG, "trying to connect to group: " + group.groupName);

        if (!wifiP2pEnabled) {
            error(ERROR_WIFI_NOT_ENABLED, true, true, false);
            return;
        }
        if (currentGroup != null) {
            error(ERROR_CURRENT_GROUP_EXISTS, true, true, false);
            return;
        }
        currentGroup = group;

        // clear out other groups, just in case
        {
            // Entries are removed through the iterator so the map is not changed while being
            // iterated.
            Iterator<Map.Entry<String, WifiGroup>> iter = groups.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, WifiGroup> entry = iter.next();
                WifiGroup otherGroup = entry.getValue();
                if (otherGroup != currentGroup) iter.remove();
            }
        }

        WifiP2pConfig config = new WifiP2pConfig();
        // Creator ids are device addresses, as checkGroup stores them from device.deviceAddress.
        config.deviceAddress = currentGroup.getCreatorId();
        wifiManager.connect(wifiChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess()
            {
                // the connection changed broadcast brings the group owner's info
            }

            @Override
            public void onFailure(int reason)
            {
                Log.e(TAG, "connectToGroup: connect failure: " + reason + ", tries left: " + numRetriesLeft);
                currentGroup = null; // we need to undo the connectToGroup call

                // can we try again?
                if (numRetriesLeft > 0)
                {
                    connectToGroup(group, numRetriesLeft - 1);
                }
                else
                {
                    error(ERROR_CONNECT_TO_GROUP, true, true, false);
                }
            }
        });
    }

    public void disconnectPlayerFromOthers(String playerId)
    {
        if (currentGroup == null) {
            Log.e(TAG, "trying to disconnect a local player, but current room is null");
            return;
        }

        // getPeer can return null for an unknown id, as onPeersAvailable shows, and the result
        // goes to disconnectPeer unchecked.
        WifiPeer peer = currentGroup.getPeer(playerId);
        currentGroup.disconnectPeer(peer);
    }

    /**
     * Keeps currentGroup, lets it finish matchmaking, then stops both search and broadcast with up
     * to five retries each.
     */
    public void finishMatchmaking()
    {
        Log.d(TAG, "finishing matchmaking");

        // finish matchmaking on the current group if there is one
        if (currentGroup != null)
        {
            currentGroup.finishMatchmaking();
        }

        final int numTries = 5;

        stopSearchingForGroups(numTries);
        stopBroadcastingHostedGroup(numTries);
    }

    public WifiGroup getCurrentGroup()
    {
        return currentGroup;
    }

    /**
     * Stops broadcasting first. It then disconnects every group and reports each creator to the
     * native side as unavailable before emptying the map. For a hosted group, that creator is this
     * device.
     */
    public void removeAllGroups()
    {
        Log.d(TAG, "removing all groups");
        stopBroadcastingHostedGroup(0);
        for (Map.Entry<String, WifiGroup> entry : groups.entrySet())
        {
            WifiGroup group = entry.getValue();
            group.disconnectAll();
            OriginJNIFunctions.originLocalPlayerChangedState(group.getCreatorId(), group.getCreatorName(), OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_UNAVAILABLE);
        }
        groups.clear();
        currentGroup = null;
    }

    /**
     * Linear scan that returns the first group whose creator matches, or null.
     */
    public WifiGroup getGroupCreatedBy(String playerId)
    {
        for (Map.Entry<String, WifiGroup> entry : groups.entrySet())
        {
            WifiGroup group = entry.getValue();
            if (group.wasCreatedBy(playerId))
            {
                return group;
            }
        }
        return null;
    }

    /**
     * Example: when the service response came first, its creator is already in the pending set, so
     * this record completes the pair and calls checkGroup. When this record comes first, the maps
     * are filled here and onDnsSdServiceAvailable calls checkGroup later.
     */
    @Override
    public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> txtRecord, WifiP2pDevice device)
    {
        if (!scanningForGroups()) return;

        // do we recognize the query or is this one we searched for?
        String groupType = txtRecord.get(FIELD_GROUP_TYPE);
        // Calling equals on the query means a record without the "t" key gives null and is
        // rejected without an exception.
        if (!groupTypeQuery.equals(groupType))
        {
            return;
        }

        // THIS IS A RECOGNIZED GROUP FROM A PEER DEVICE ADVERTISING ITS EXISTENCE
        String creatorId = device.deviceAddress;
        String creatorName = txtRecord.get(FIELD_GROUP_NAME);
        String groupId = txtRecord.get(FIELD_GROUP_ID);
        Log.d(TAG, "found group record: " + groupType + ", " + creatorName + ", " + groupId + ", " + device.deviceName);
        foundGroupIds.put(device.deviceAddress, groupId);
        foundGroupNames.put(device.deviceAddress, creatorName);

        // have we found the service for this group creator yet?
        if (pendingGroupCreatorIds.contains(creatorId))
        {
            checkGroup(groupId, creatorId, creatorName);
        }
    }

    @Override
    public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device)
    {
        if (!scanningForGroups()) return;
        // The instance name is the group type that the host passed to newInstance in
        // broadcastHostedGroup.
        if (!instanceName.equals(groupTypeQuery))
        {
            return;
        }

        // THIS IS A RECOGNIZED GROUP FROM A PEER DEVICE ADVERTISING ITS EXISTENCE
        String creatorId = device.deviceAddress;
        String creatorName = foundGroupNames.get(device.deviceAddress);
        String groupId = foundGroupIds.get(device.deviceAddress);

        // if we still haven't found the proper txt record, then store [for later] that we want to check this group
        if (creatorName == null)
        {
            pendingGroupCreatorIds.add(creatorId);
            return;
        }

        checkGroup(groupId, creatorId, creatorName);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
        {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // Any other state, including -1 when the extra is missing, counts as disabled.
            wifiP2pEnabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
            if (wifiP2pEnabled)
                Log.d(TAG, "wifi action: p2p enabled");
            else
                Log.d(TAG, "wifi action: p2p disabled");
        }
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
        {
            Log.d(TAG, "wifi action: peers changed state");
            // The result arrives in onPeersAvailable, because this object is passed as the
            // listener.
            wifiManager.requestPeers(wifiChannel, this);
        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
        {
            // if we have connected to a new group, update the group owner info
            NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // Only connected transitions are handled here. Lost peers are pruned through the peer
            // list in onPeersAvailable instead.
            if (networkInfo.isConnected())
            {
                Log.d(TAG, "wifi action: connection changed");

                if (currentGroup == null)
                {
                    Log.e(TAG, "current group is null, but just received new connection info");
                    return;
                }

                WifiP2pInfo wifiInfo = (WifiP2pInfo)intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);

                // what is the ip address of the group owner?
                currentGroup.setOwnerInfo(wifiInfo.groupOwnerAddress.getHostAddress(), wifiInfo.isGroupOwner);
            }
        }
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
        {
            Log.d(TAG, "wifi action: set this device");
            WifiP2pDevice wifiDevice = (WifiP2pDevice)intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            thisDeviceId = wifiDevice.deviceAddress;
            // A name already chosen by startNewGroup or startSearchingForGroups is kept.
            if (thisDeviceName == null) thisDeviceName = wifiDevice.deviceName;
        }
    }

    /**
     * When this device owns the group, it first rebuilds expectedPeers from the devices listed as
     * CONNECTED. It then marks every peer for disconnect, unmarks the ones the list shows as
     * CONNECTED, and disconnects the rest. Example: group peers A and B, list shows A CONNECTED
     * and B AVAILABLE, so B is disconnected. A peer missing from the list also stays marked.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peersList)
    {
        Log.e(TAG, "on peers available: " + currentGroup);
        for (WifiP2pDevice device : peersList.getDeviceList()) {
            Log.e(TAG, "PEER: " + device.deviceAddress + " : " + device.status);
        }

        if (currentGroup == null) return;

        if (currentGroup.thisDeviceIsOwner)
        {
            currentGroup.expectedPeers.clear();
            Log.d(TAG, "clearing expected peers");
            for (WifiP2pDevice peerDevice : peersList.getDeviceList()) {
                String peerId = peerDevice.deviceAddress;
                int peerStatus = peerDevice.status;
                if (peerStatus == WifiP2pDevice.CONNECTED)
                {
                    currentGroup.expectedPeers.add(peerId);
                    Log.d(TAG, "adding expected peer: " + peerId);
                }
            }
        }

        // remove disconnected wifi peers
        currentGroup.markAllPeersForDisconnect();
        for (WifiP2pDevice peerDevice : peersList.getDeviceList()) {
            String peerId = peerDevice.deviceAddress;
            int peerStatus = peerDevice.status;
            WifiPeer peer = currentGroup.getPeer(peerId);
            // Listed devices that are not peers of the current group are skipped.
            if (peer == null) continue;

            // keep peers that are still connected
            if (peerStatus == WifiP2pDevice.CONNECTED) peer.cancelMarkedDisconnect();
        }
        currentGroup.disconnectMarkedPeers();
    }

    @Override
    public void onDataReceivedFromPeer(WifiPeer peer, byte[] data)
    {
        OriginJNIFunctions.originOnMatchDataReceived(peer.id, data);
    }

    /**
     * Empty; owner info is read from the connection-changed broadcast in onReceive instead.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info)
    {

    }

    private WifiGroup addNewGroup()
    {
        WifiGroup group = new WifiGroup(this);
        groups.put(group.groupId, group);
        return group;
    }

    /**
     * Used for found groups, so the map key equals the advertised id. A key that already exists
     * would be overwritten, which checkGroup prevents.
     */
    private WifiGroup addNewGroup(String forThisId)
    {
        WifiGroup group = new WifiGroup(this);
        group.groupId = forThisId;
        groups.put(group.groupId, group);
        return group;
    }

    private boolean scanningForGroups()
    {
        return groupTypeQuery != null;
    }

    /**
     * Skips ids already in the map, so an existing group's name or creator is never updated here.
     * A new id creates a group and reports its creator to the native side as available.
     */
    private void checkGroup(String groupId, String creatorId, String groupName)
    {
        WifiGroup existingGroup = groups.get(groupId);
        if (existingGroup != null)
        {
            Log.d(TAG, "refreshing existing wifi group: " + groupName + ", id: " + groupId);
            return;
        }

        Log.d(TAG, "found a new wifi group: " + groupName + ", id: " + groupId);
        WifiGroup group = addNewGroup(groupId);
        group.setGroupCreator(creatorId, groupName);

        OriginJNIFunctions.originLocalPlayerChangedState(creatorId, groupName, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_AVAILABLE);
    }

    // logs the error, ends matchmaking and informs the client if asked, optionally shows a toast
    private void error(int id, boolean shouldEndMatchmaking, boolean shouldInformOriginClient, boolean shouldShowToast)
    {
        String description = "";
        switch (id)
        {
            case ERROR_WIFI_NOT_ENABLED:
                description = "Error " + id + ": Wifip2p is not enabled. Requires Android 4.0+ with wifi turned on. Internet connection is not required.";
                break;
            case ERROR_DEVICE_ID_IS_NULL:
                description = "Error " + id + ": Device is null. Please try again.";
                break;
            case ERROR_CURRENT_GROUP_EXISTS:
                description = "Error " + id + ": Current group already exists. Please try again.";
                break;
            case ERROR_CREATE_GROUP:
                description = "Error " + id + ": createGroup failed. Please try again.";
                break;
            case ERROR_ADD_LOCAL_SERVICE:
                description = "Error " + id + ": addLocalService failed. Please try again.";
                break;
            case ERROR_CLEAR_LOCAL_SERVICE:
                description = "Error " + id + ": clearLocalService failed. Please try again.";
                break;
            case ERROR_DISCOVER_SERVICES:
                description = "Error " + id + ": discoverServices failed. Please try again.";
                break;
            case ERROR_ADD_SERVICE_REQUEST:
                description = "Error " + id + ": addServiceRequest failed. Please try again.";
                break;
            case ERROR_CLEAR_SERVICE_REQUESTS:
                description = "Error " + id + ": clearServiceRequests failed. Please try again.";
                break;
            case ERROR_CONNECT_TO_GROUP:
                description = "Error " + id + ": Connect to group failed. Please try again.";
                break;
            default:
                description = "unknown error type: " + id;
                break;
        }

        Log.e(TAG, "Error " + id + ": " + description);

        // update origin services
        if (shouldEndMatchmaking)
        {
            final int numRetries = 0; // end match right this second
            // No retries are used when ending on an error.
            stopBroadcastingHostedGroup(numRetries);
            stopSearchingForGroups(numRetries);
            OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
        }
        if (shouldInformOriginClient)
        {
            // Stops any search before reporting the error. If no search is active, this returns at
            // once.
            stopSearchingForGroups(0);
            OriginJNIFunctions.originOnMatchMakingError(description);
        }

        // Every call in this class passes false here.
        if (shouldShowToast)
        {
            OriginNativeActivity.showToast(description, true);
        }
    }

}
