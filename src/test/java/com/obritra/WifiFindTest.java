/*
 * Drives the client side of local Wi-Fi matchmaking: service discovery, the hosts reported to the
 * engine, joining one, and the errors raised when joining or discovery fails. The platform side is
 * played through ShadowWifiP2pServices. The test fires its captured DNS-SD service and TXT-record
 * listeners by hand, and uses its failures map to make a named action fail a set number of times.
 * Engine calls land in the list that Game.calls reads, and that list is cleared between phases so
 * each count covers one phase only.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.p2p.WifiP2pDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.ShadowOriginJNIFunctions;
import stubs.ShadowWifiP2pServices;

// finding hosted groups nearby and joining one; the errors on the way
@RunWith(RobolectricTestRunner.class)
public class WifiFindTest {
    /**
     * Two hosts of the same game type; each host's address is the id the engine receives for it.
     */
    private static final WifiP2pDevice ARTHUR = Wifi.device("aa:aa:aa:aa:aa:aa", "Arthur's tablet", WifiP2pDevice.AVAILABLE);
    private static final WifiP2pDevice GAWAIN = Wifi.device("cc:cc:cc:cc:cc:cc", "Gawain's phone", WifiP2pDevice.AVAILABLE);

    @Test
    public void foundGroupsAreOfferedAndJoined() throws Exception {
        Game.bootToStart();
        Wifi.thisDevice("bb:bb:bb:bb:bb:bb", "Lancelot's phone");

        // The search returns this device's own address, which thisDevice set just before.
        assertEquals("bb:bb:bb:bb:bb:bb", OriginNativeActivity.findWifiServers("hc2-duel", "Lancelot"));
        Game.idle();
        // Only the last three platform actions are checked: old requests are cleared before the
        // new one is added and discovery starts.
        assertEquals(List.of("clearServiceRequests", "addServiceRequest", "discoverServices"), ShadowWifiP2pServices.actions.subList(ShadowWifiP2pServices.actions.size() - 3, ShadowWifiP2pServices.actions.size()));

        // the record before the service, the service before the record, and a game of another type
        txtRecord(ARTHUR, "hc2-duel", "Arthur", "101");
        // A TXT record alone reports nothing. A host is reported once both its record and its
        // service have arrived, in either order.
        assertTrue(Game.calls("originLocalPlayerChangedState").isEmpty());
        ShadowWifiP2pServices.serviceListener.onDnsSdServiceAvailable("hc2-duel", "_presence._tcp.local.", ARTHUR);
        ShadowWifiP2pServices.serviceListener.onDnsSdServiceAvailable("hc2-duel", "_presence._tcp.local.", GAWAIN);
        txtRecord(GAWAIN, "hc2-duel", "Gawain", "102");
        // The record and service of another game type never reach the engine, so the count below
        // stays at 2.
        txtRecord(Wifi.device("dd:dd:dd:dd:dd:dd", "Other", WifiP2pDevice.AVAILABLE), "other-game", "Mordred", "103");
        ShadowWifiP2pServices.serviceListener.onDnsSdServiceAvailable("other-game", "_presence._tcp.local.", Wifi.device("dd:dd:dd:dd:dd:dd", "Other", WifiP2pDevice.AVAILABLE));
        List<Object[]> found = Game.calls("originLocalPlayerChangedState");
        assertEquals(2, found.size());
        // The trailing 1 is the state sent for a found host.
        assertArrayEquals(new Object[] { "aa:aa:aa:aa:aa:aa", "Arthur", 1 }, found.get(0));
        assertArrayEquals(new Object[] { "cc:cc:cc:cc:cc:cc", "Gawain", 1 }, found.get(1));

        // An address that was never discovered is refused: an error goes to the engine and
        // matchmaking ends, giving one originOnMatchEnd.
        OriginNativeActivity.connectToWifiServer("ee:ee:ee:ee:ee:ee");
        assertEquals("Error: trying to connect to a group, but it does not exist. Please recreate the group and try again.", WifiHostTest.lastError());
        assertEquals(1, Game.calls("originOnMatchEnd").size());

        // With one failure followed by success, connect is called twice in all, and the joined
        // group takes the host's address as its creator id.
        ShadowWifiP2pServices.failures.put("connect", 1); // refused once, then the retry connects
        OriginNativeActivity.connectToWifiServer("aa:aa:aa:aa:aa:aa");
        Game.idle();
        assertEquals("aa:aa:aa:aa:aa:aa", ShadowWifiP2pServices.lastConnect.deviceAddress);
        assertEquals(2, Collections.frequency(ShadowWifiP2pServices.actions, "connect"));
        assertEquals("aa:aa:aa:aa:aa:aa", WifiGroupManager.instance.getCurrentGroup().getCreatorId());

        // back to the search with the same terms; this time the connection keeps failing
        ShadowOriginJNIFunctions.calls.clear();
        // Resuming restarts discovery with the terms given earlier to findWifiServers, so the last
        // action is discoverServices.
        OriginNativeActivity.cancelLocalMatchConnectionResumeSearch();
        Game.idle();
        assertEquals("discoverServices", ShadowWifiP2pServices.actions.get(ShadowWifiP2pServices.actions.size() - 1));
        txtRecord(ARTHUR, "hc2-duel", "Arthur", "101");
        ShadowWifiP2pServices.serviceListener.onDnsSdServiceAvailable("hc2-duel", "_presence._tcp.local.", ARTHUR);
        // Six failures use up the retries; the engine gets Error 10 and matchmaking ends once.
        ShadowWifiP2pServices.failures.put("connect", 6);
        OriginNativeActivity.connectToWifiServer("aa:aa:aa:aa:aa:aa");
        Game.idle();
        assertEquals("Error 10: Connect to group failed. Please try again.", WifiHostTest.lastError());
        assertEquals(1, Game.calls("originOnMatchEnd").size());

        // Discovery that fails six times is reported as Error 7.
        ShadowWifiP2pServices.failures.put("discoverServices", 6);
        OriginNativeActivity.findWifiServers("hc2-duel", "Lancelot");
        Game.idle();
        assertEquals("Error 7: discoverServices failed. Please try again.", WifiHostTest.lastError());
    }

    /**
     * Fires the TXT-record listener for a device. The record holds the game type, player name and
     * id under t, n and i, and the full domain is the type followed by "._presence._tcp.local.".
     */
    private static void txtRecord(WifiP2pDevice device, String type, String name, String id) {
        ShadowWifiP2pServices.txtRecordListener.onDnsSdTxtRecordAvailable(type + "._presence._tcp.local.", Map.of("t", type, "n", name, "i", id), device);
    }
}
