/*
 * Plays a full match between an owner and a client in one process. Wifi.hostAndJoin sets up both
 * ends over loopback, with a 1500 ms delay before the peer list arrives. Data crosses sockets that
 * are read on other threads, so the test polls with Game.waitFor instead of idling. The client is
 * disconnected in finally so its sockets close even when an assertion fails.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.ShadowOriginJNIFunctions;
import stubs.ShadowWifiP2pServices;

// a local match, owner and client: handshakes, match data both ways and to named recipients, the end;
// the peer list comes after the owner has waited a while for it
@RunWith(RobolectricTestRunner.class)
public class WifiMatchTest {
    @Test
    public void ownerAndClientPlayAMatch() throws Exception {
        Game.bootToStart();
        // Both ends share one device id, so every state and data call below carries Wifi.DEVICE.
        WifiGroup client = Wifi.hostAndJoin("Arthur", 1500);
        WifiGroup owner = WifiGroupManager.instance.getCurrentGroup();
        try {
            // Each side reports the other, and state 3 is the value sent once connected.
            Game.waitFor(() -> Game.calls("originLocalPlayerChangedState").size() >= 2); // connected, on both sides
            for (Object[] state : Game.calls("originLocalPlayerChangedState")) {
                assertArrayEquals(new Object[] { Wifi.DEVICE, "Arthur", 3 }, state);
            }
            OriginNativeActivity.syncLocalPlayer();
            assertArrayEquals(new Object[] { Wifi.DEVICE, "Arthur" }, Game.calls("originSyncLocalPlayer").get(0));

            // sendMatchData goes from owner to client and the client's sendData goes from client
            // to owner. The unreliable "position" travels over the client's channel because only
            // the owner has the UDP port.
            OriginNativeActivity.sendMatchData("move knight".getBytes(), true);
            client.sendData("ready".getBytes(), true, null);
            client.sendData("position".getBytes(), false, null);
            // A recipient id with no matching peer gets nothing, so four packets arrive, not five.
            OriginNativeActivity.sendMatchDataSpecific("for someone else".getBytes(), true, new String[] { "ff:ff:ff:ff:ff:ff" });
            OriginNativeActivity.sendMatchDataSpecific("for you".getBytes(), true, new String[] { Wifi.DEVICE });
            Game.waitFor(() -> received().size() == 4);
            // The payloads are compared as a set because two reader threads deliver them in no
            // fixed order.
            assertEquals(Set.of("move knight", "ready", "position", "for you"), new HashSet<String>(received())); // two directions, two threads

            // Finishing matchmaking removes the advertised service but keeps the connected peer.
            OriginNativeActivity.finishLocalMatchmaking();
            Game.idle();
            assertFalse(owner.isMatchmaking());
            assertTrue(ShadowWifiP2pServices.localServices.isEmpty());

            OriginNativeActivity.disconnectLocalPlayerFromOthers("ff:ff:ff:ff:ff:ff"); // nobody by that id: nothing
            assertTrue(owner.hasPeer(Wifi.DEVICE));
            // A known id removes that peer from the owner.
            OriginNativeActivity.disconnectLocalPlayerFromOthers(Wifi.DEVICE);
            assertFalse(owner.hasPeer(Wifi.DEVICE));

            // The calls are cleared so that index 0 below is the state sent when the match ends.
            ShadowOriginJNIFunctions.calls.clear();
            // Ending the match clears the current group, reports state 0 for the host and cancels
            // the P2P connection.
            OriginNativeActivity.endMatch();
            Game.idle();
            assertNull(WifiGroupManager.instance.getCurrentGroup());
            assertArrayEquals(new Object[] { Wifi.DEVICE, "Arthur", 0 }, Game.calls("originLocalPlayerChangedState").get(0)); // the host as it named itself
            assertTrue(ShadowWifiP2pServices.actions.contains("cancelConnect"));
        } finally {
            client.disconnectAll();
        }
    }

    /**
     * Collects the payloads the engine received, decoded with the default charset, and asserts
     * that each one came from Wifi.DEVICE.
     */
    private static List<String> received() {
        List<String> data = new ArrayList<String>();
        for (Object[] call : Game.calls("originOnMatchDataReceived")) {
            assertEquals(Wifi.DEVICE, call[0]);
            data.add(new String((byte[]) call[1]));
        }
        return data;
    }
}
