package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.wifi.p2p.WifiP2pDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.ShadowOriginJNIFunctions;

// the rules a match rests on: handshakes carry names in any script, a peer gone from the peer list is
// dropped, a bad handshake or packet ends the match, as does a client the owner can no longer reach
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String NAME = "Ana\u00efs"; // five characters, six bytes

    @Test
    public void peersAndPacketsThatBreakTheRulesEndTheirPart() throws Exception {
        Game.bootToStart();
        // No delay: the peer list arrives as soon as the group forms.
        WifiGroup client = Wifi.hostAndJoin(NAME, 0);
        WifiGroup owner = WifiGroupManager.instance.getCurrentGroup();
        Game.waitFor(() -> Game.calls("originLocalPlayerChangedState").size() >= 2); // both handshakes read
        // The six-byte name came through both handshakes intact, on either side.
        assertEquals(NAME, owner.getPeer(Wifi.DEVICE).name);
        assertEquals(NAME, client.getPeer(Wifi.DEVICE).name);
        // Data read after the handshakes shows the stream is still aligned.
        client.sendData("after the handshakes".getBytes(), true, null);
        Game.waitFor(() -> !Game.calls("originOnMatchDataReceived").isEmpty());
        assertEquals("after the handshakes", new String((byte[]) Game.calls("originOnMatchDataReceived").get(0)[1]));
        try {
            ShadowOriginJNIFunctions.calls.clear();
            // An empty peer list drops the client with state 4, named as in its handshake.
            Wifi.peersChanged();
            assertArrayEquals(new Object[] { Wifi.DEVICE, NAME, 4 }, Game.calls("originLocalPlayerChangedState").get(0));
            assertFalse(owner.hasPeer(Wifi.DEVICE));

            // a client whose handshake claims a 5000-byte id
            Wifi.peersChanged(Wifi.device(Wifi.DEVICE, "Arthur's tablet", WifiP2pDevice.CONNECTED));
            Socket corrupt = connect(WifiGroup.GAME_PORT);
            DataOutputStream out = new DataOutputStream(corrupt.getOutputStream());
            // Length 12 covers the three ints after it, so the claimed 5000-byte id runs past the
            // packet.
            out.writeInt(12);
            out.writeInt(1157563407); // the header of the game's own packets
            out.writeInt(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE);
            out.writeInt(5000);
            out.flush();
            Game.waitFor(() -> !Game.calls("originOnMatchMakingError").isEmpty());
            assertEquals("Error: packet corrupted", WifiHostTest.lastError());
            assertEquals(1, Game.calls("originOnMatchEnd").size());
            corrupt.close(); // the owner's next handshake to it fails: its channel is dropped and the match ends
            Game.waitFor(() -> Game.calls("originOnMatchEnd").size() == 2);
            assertEquals("Error: Failed to connect to host.", WifiHostTest.lastError());
        } finally {
            client.disconnectAll();
            // Closes the owner too, so its listening port is free for the fake owner below.
            owner.disconnectAll();
        }

        // an owner whose handshake claims an id of negative size
        try (ServerSocket fakeOwner = new ServerSocket(WifiGroup.GAME_PORT, 1, LOOPBACK)) {
            ShadowOriginJNIFunctions.calls.clear();
            WifiGroup joining = new WifiGroup(WifiGroupManager.instance);
            joining.setOwnerInfo(LOOPBACK.getHostAddress(), false);
            Socket toClient = fakeOwner.accept();
            DataOutputStream out = new DataOutputStream(toClient.getOutputStream());
            out.writeInt(12);
            out.writeInt(1157563407);
            out.writeInt(WifiGroup.PACKET_OWNER_TO_CLIENT_HANDSHAKE);
            // A negative id length is corrupt as well, whichever side sends it.
            out.writeInt(-1);
            out.flush();
            Game.waitFor(() -> !Game.calls("originOnMatchMakingError").isEmpty());
            assertEquals("Error: packet corrupted", WifiHostTest.lastError());
            joining.disconnectAll();
            toClient.close();
        }

        // a channel's packets: a good one, one of a size out of range, one cut short
        try (ServerSocket server = new ServerSocket(0, 2, LOOPBACK)) {
            Socket sender = connect(server.getLocalPort());
            WifiCommunicationChannel channel = new WifiCommunicationChannel(server.accept(), true);
            DataOutputStream out = new DataOutputStream(sender.getOutputStream());
            ShadowOriginJNIFunctions.calls.clear();

            // A packet is a 4-byte big-endian length, then that many bytes.
            out.writeInt(5);
            out.write("hello".getBytes());
            out.flush();
            assertEquals("hello", new String(read(channel)));

            // 2 MiB is 2097152 bytes; with a 0 after it, the read gives null and reports size 0.
            out.writeInt(2 * 1024 * 1024);
            out.writeInt(0);
            out.flush();
            assertNull(read(channel));
            assertEquals("Error: got packet size 0.", WifiHostTest.lastError());

            // A new channel, since the old stream is no longer at a packet boundary.
            Socket cutShort = connect(server.getLocalPort());
            channel = new WifiCommunicationChannel(server.accept(), true);
            out = new DataOutputStream(cutShort.getOutputStream());
            // Length 10 with only 3 bytes sent, then the socket closes, so the read hits end of
            // stream.
            out.writeInt(10);
            out.write("abc".getBytes());
            out.flush();
            cutShort.close();
            assertNull(read(channel));
            assertEquals("Error: error reading packet data.", WifiHostTest.lastError());
            // Each of the two bad packets ended the match once.
            assertEquals(2, Game.calls("originOnMatchEnd").size());
            sender.close();
        }
    }

    /**
     * Times out after 5 s rather than hanging when nothing listens.
     */
    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(LOOPBACK, port), 5000);
        return socket;
    }

    // reads once the bytes are there, as the match thread does
    private static byte[] read(WifiCommunicationChannel channel) throws Exception {
        Game.waitFor(() -> {
            try {
                // More than 4 bytes means the length and some data are there; an IOException ends
                // the wait so readPacket reports it.
                return channel.input.available() > 4;
            } catch (IOException e) {
                return true;
            }
        });
        return channel.readPacket();
    }
}
