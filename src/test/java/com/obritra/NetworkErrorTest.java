/*
 * Two failing requests each have to produce exactly one request event for the engine. One has an
 * unparsable URL and one targets a loopback port with nothing listening. Each event carries the
 * request id and zeros, and no further event may follow.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import stubs.ShadowOriginJNIFunctions;

// a malformed URL and a refused connection each end in one error event, and nothing after it
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {
    @Test
    public void failedRequestsEndInOneErrorEvent() throws Exception {
        Game.bootToStart();
        ShadowOriginJNIFunctions.calls.clear();
        int closedPort;
        // Port 0 makes the system pick a free port. The port number is kept, and the socket closes
        // at the end of the block, leaving a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }

        // The two requests differ only in id, URL and the final flag; in NetworkRequestTest that
        // flag set to true gave a POST.
        OriginNativeActivity.networkRequest(21, "not a url", new byte[0], 0, false, new String[0], 0, false);
        OriginNativeActivity.networkRequest(22, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/", new byte[0], 0, false, new String[0], 0, true);
        // After two events arrive, the test sleeps 200 ms and idles again, so a late third event
        // would still be caught by the size check below.
        Game.waitFor(() -> Game.calls("originOnRequestEvent").size() == 2);
        Thread.sleep(200);
        Game.idle();

        List<Object[]> events = Game.calls("originOnRequestEvent");
        assertEquals(2, events.size());
        // Events are looked up by id rather than by position, so the test does not depend on which
        // request fails first.
        assertArrayEquals(new Object[] { 21, 0, new byte[0], 0, 0, 0, 0, 0 }, find(events, 21));
        assertArrayEquals(new Object[] { 22, 0, new byte[0], 0, 0, 0, 0, 0 }, find(events, 22));
    }

    /**
     * Returns the first event whose first element equals requestId, or null. With null,
     * assertArrayEquals fails.
     */
    private static Object[] find(List<Object[]> events, int requestId) {
        for (Object[] event : events) {
            if ((int) event[0] == requestId) {
                return event;
            }
        }
        return null;
    }
}
