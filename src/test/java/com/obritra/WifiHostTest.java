/*
 * Drives the host side of a local match. startLocalMatchRoom returns this device's address on
 * success and an empty string on each refusal, and each refusal's reason reaches the engine
 * through originOnMatchMakingError. Hosting needs Wi-Fi P2P enabled and this device's info known,
 * and a second group is refused while one exists. The test then checks the advertised DNS-SD
 * service against the record the group should publish, toggles broadcasting, and makes adding the
 * service fail until matchmaking ends.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.ShadowOriginJNIFunctions;
import stubs.ShadowWifiP2pServices;

// hosting a local Wi-Fi match: the group is advertised; the errors end matchmaking and reach the engine
@RunWith(RobolectricTestRunner.class)
public class WifiHostTest {
    @Test
    public void hostingAdvertisesTheGroup() throws Exception {
        Game.bootToStart();

        // the Google multiplayer calls find no Google match and leave the local one alone
        OriginNativeActivity.automatch(new String[0], 1, 1, 0);
        // With no such match made, waitingForMoreMatchPlayers answers false, and the local flow
        // below starts with no group.
        OriginNativeActivity.joinInvitationMatch("invitation");
        assertFalse(OriginNativeActivity.waitingForMoreMatchPlayers());

        // Before P2P is enabled the host is refused with Error 1.
        assertEquals("", OriginNativeActivity.startLocalMatchRoom("hc2-duel", "Arthur"));
        assertEquals("Error 1: Wifip2p is not enabled. Requires Android 4.0+ with wifi turned on. Internet connection is not required.", lastError());
        Wifi.p2pEnabled(true);
        // P2P is enabled but no device info has arrived yet, so the answer is Error 2. Each
        // refusal ends matchmaking, which makes two originOnMatchEnd calls so far.
        assertEquals("", OriginNativeActivity.startLocalMatchRoom("hc2-duel", "Arthur"));
        assertEquals("Error 2: Device is null. Please try again.", lastError());
        assertEquals(2, Game.calls("originOnMatchEnd").size());

        Wifi.thisDevice("aa:aa:aa:aa:aa:aa", "Arthur's tablet");
        // After one failure the retry advertises, so exactly one service is listed.
        ShadowWifiP2pServices.failures.put("addLocalService", 1); // fails once, then the retry advertises it
        assertEquals("aa:aa:aa:aa:aa:aa", OriginNativeActivity.startLocalMatchRoom("hc2-duel", "Arthur"));
        Game.idle();
        WifiGroup group = WifiGroupManager.instance.getCurrentGroup();
        assertEquals("aa:aa:aa:aa:aa:aa", group.getCreatorId());
        assertEquals(List.of(advertised(group)), ShadowWifiP2pServices.localServices);

        // A second room while the first exists is refused with Error 3.
        assertEquals("", OriginNativeActivity.startLocalMatchRoom("hc2-duel", "Arthur"));
        assertEquals("Error 3: Current group already exists. Please try again.", lastError());

        // stop and resume broadcasting; then a device that keeps refusing the service ends matchmaking
        OriginNativeActivity.stopBroadcastingHostedGroup();
        Game.idle();
        assertTrue(ShadowWifiP2pServices.localServices.isEmpty());
        OriginNativeActivity.resumeBroadcastingHostedGroup();
        Game.idle();
        assertEquals(List.of(advertised(group)), ShadowWifiP2pServices.localServices);
        OriginNativeActivity.stopBroadcastingHostedGroup();
        // The calls are cleared so the single originOnMatchEnd below comes from this failure
        // alone.
        ShadowOriginJNIFunctions.calls.clear();
        ShadowWifiP2pServices.failures.put("addLocalService", 6);
        OriginNativeActivity.resumeBroadcastingHostedGroup();
        Game.idle();
        assertEquals("Error 5: addLocalService failed. Please try again.", lastError());
        assertEquals(1, Game.calls("originOnMatchEnd").size());
    }

    /**
     * Rebuilds the service the group should publish: the instance name is the game type, the
     * service type is _presence._tcp, and the TXT record holds type, host name and group id under
     * t, n and i.
     */
    private static WifiP2pDnsSdServiceInfo advertised(WifiGroup group) {
        Map<String, String> record = new HashMap<String, String>();
        record.put("t", "hc2-duel");
        record.put("n", "Arthur");
        record.put("i", group.groupId);
        return WifiP2pDnsSdServiceInfo.newInstance("hc2-duel", "_presence._tcp", record);
    }

    /**
     * Returns the message of the most recent matchmaking error, which other tests also use. It
     * throws an index error if no error was reported.
     */
    static String lastError() {
        List<Object[]> errors = Game.calls("originOnMatchMakingError");
        return (String) errors.get(errors.size() - 1)[0];
    }
}
