/*
 * Starts a JDK HttpServer on a loopback address. Its single handler records the method,
 * Content-Type, X-Game header and body under the request path, then answers 200 with "score saved
 * for " plus the path. Two requests go through OriginNativeActivity.networkRequest, and finished
 * waits for each one's final event, of type 1, among the recorded originOnRequestEvent calls. The
 * test checks what the server saw and rebuilds the response from the type-3 events. The server is
 * stopped in finally, so a failed assertion does not leave it bound.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.ShadowOriginJNIFunctions;

// HTTP requests the engine makes, against a server on this machine's loopback address
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {
    /**
     * Written on the server's handler thread and read on the test thread, hence a concurrent map.
     * Keys are the path plus a label, for example "/7 body".
     */
    private final Map<String, String> received = new ConcurrentHashMap<String, String>();

    @Test
    public void requestsSendBodyAndHeadersAndHandTheResponseToTheEngine() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through server.getAddress.
        // A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String id = exchange.getRequestURI().getPath();
            received.put(id + " method", exchange.getRequestMethod());
            // String.valueOf turns a missing header's null into the text "null", and request 8's
            // header check relies on that.
            received.put(id + " type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            received.put(id + " header", String.valueOf(exchange.getRequestHeaders().getFirst("X-Game")));
            received.put(id + " body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] response = ("score saved for " + id).getBytes(StandardCharsets.UTF_8);
            // Passing the exact byte count sends a fixed-length response rather than a chunked
            // one.
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        server.start();
        try {
            Game.bootToStart();
            // Clears the boot's calls so events(...) sees only events from these requests.
            ShadowOriginJNIFunctions.calls.clear();
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

            byte[] body = "player=arthur&score=1200".getBytes(StandardCharsets.UTF_8);
            // Request 7 sends a 24-byte body with its length and one name/value header pair, so
            // the array length is 2. The final flag is true, and the server is expected to see a
            // POST with a form-urlencoded type.
            OriginNativeActivity.networkRequest(7, base + "/7", body, body.length, false, new String[] { "X-Game", "hc2" }, 2, true);
            List<Object[]> events = finished(7);
            assertEquals("POST", received.get("/7 method"));
            assertEquals("application/x-www-form-urlencoded", received.get("/7 type"));
            assertEquals("hc2", received.get("/7 header"));
            assertEquals("player=arthur&score=1200", received.get("/7 body"));
            assertEquals(2, events.get(0)[1]); // sending progress first
            assertEquals("score saved for /7", receivedData(events));
            // The last event for id 7 is type 1, with empty data and all other numbers zero.
            assertArrayEquals(new Object[] { 7, 1, new byte[0], 0, 0, 0, 0, 0 }, events.get(events.size() - 1));

            // a get with files, no body and no extra headers
            OriginNativeActivity.networkRequest(8, base + "/8", new byte[0], 0, true, new String[0], 0, false);
            events = finished(8);
            assertEquals("GET", received.get("/8 method"));
            assertEquals("multipart/form-data; boundary=0xFMhTmLbOuNdArY", received.get("/8 type"));
            assertEquals("null", received.get("/8 header"));
            assertEquals("", received.get("/8 body"));
            assertEquals("score saved for /8", receivedData(events));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Blocks until the newest event for this id has type 1, then reads the list again, which now
     * ends with that event.
     */
    private static List<Object[]> finished(int requestId) {
        Game.waitFor(() -> {
            List<Object[]> events = events(requestId);
            return !events.isEmpty() && (int) events.get(events.size() - 1)[1] == 1;
        });
        return events(requestId);
    }

    /**
     * Keeps only this id's events, in the order they were recorded.
     */
    private static List<Object[]> events(int requestId) {
        List<Object[]> events = new ArrayList<Object[]>();
        for (Object[] event : Game.calls("originOnRequestEvent")) {
            if ((int) event[0] == requestId) {
                events.add(event);
            }
        }
        return events;
    }

    // the response bytes, as the chunks of the receiving progress events bring them
    private static String receivedData(List<Object[]> events) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object[] event : events) {
            // Only type-3 events are joined, in arrival order. For example, chunks "score saved"
            // and " for /7" join to the full text.
            if ((int) event[1] == 3) {
                data.writeBytes((byte[]) event[2]);
            }
        }
        assertTrue(data.size() > 0);
        return data.toString(StandardCharsets.UTF_8);
    }
}
