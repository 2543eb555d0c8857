package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.ShadowOriginJNIFunctions;

// the game saved to and loaded from the cloud, and the events for each refusal
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    @Test
    public void savesAndLoadsThroughSavedGames() throws Exception {
        Game.bootToStart();
        byte[] save = "castle=3;gold=1200".getBytes();

        OriginNativeActivity.saveToCloud(save, false);
        OriginNativeActivity.loadFromCloud();
        // One event per refused call, both present before any idling, so refusals while not
        // connected are synchronous.
        assertEquals(List.of(List.of(2, 1), List.of(5, 6)), cloudEvents()); // not connected

        Player arthur = new Player("g-arthur", "Arthur");
        PlayGames.signedInPlayer = arthur;
        OriginNativeActivity.authenticate();
        Game.idle();
        // Cleared so the calls made during sign-in are not counted below.
        ShadowOriginJNIFunctions.calls.clear();

        OriginNativeActivity.loadFromCloud(); // nothing saved yet: the cloud is empty
        Game.idle();
        assertEquals(List.of(), cloudEvents());
        // An empty cloud gives the engine an empty array, not null, and raises no cloud event.
        assertArrayEquals(new byte[0], (byte[]) Game.calls("originOnCloudData").get(0)[0]);

        ShadowOriginJNIFunctions.calls.clear();
        OriginNativeActivity.saveToCloud(save, false);
        OriginNativeActivity.saveToCloud(save, false); // still saving: busy
        // One byte over 1 MiB (1,048,577 bytes).
        OriginNativeActivity.saveToCloud(new byte[1024 * 1024 + 1], false);
        Game.idle();
        // Of the three saves only one goes through; the completion event comes last, after idling.
        assertEquals(List.of(List.of(6, 3), List.of(7, 2), List.of(1, 0)), cloudEvents());
        // The save is stored under the app id, and its bytes are those of the first call.
        assertArrayEquals(save, PlayGames.savedGames.get("com.obritra.heroesandcastles2"));

        ShadowOriginJNIFunctions.calls.clear();
        OriginNativeActivity.loadFromCloud();
        OriginNativeActivity.loadFromCloud(); // still loading: busy
        Game.idle();
        assertEquals(List.of(List.of(6, 7)), cloudEvents());
        assertArrayEquals(save, (byte[]) Game.calls("originOnCloudData").get(0)[0]);
        assertTrue(PlayGames.openSnapshots.isEmpty()); // the loaded save was let go

        // signed out on the device, the save cannot be opened; signed in again, the next save goes through
        ShadowOriginJNIFunctions.calls.clear();
        PlayGames.signedInPlayer = null;
        OriginNativeActivity.saveToCloud(save, false);
        Game.idle();
        PlayGames.signedInPlayer = arthur;
        OriginNativeActivity.saveToCloud(save, false);
        Game.idle();
        // The signed-out save fails with a single event, and the next save after signing back in
        // succeeds without another authenticate call.
        assertEquals(List.of(List.of(0, 12), List.of(1, 0)), cloudEvents());
    }

    /**
     * Each call's arguments become a list so that events compare by value with List.equals, which
     * arrays would not.
     */
    private static List<List<Object>> cloudEvents() {
        return Game.calls("originOnCloudEvent").stream().map(List::of).toList();
    }
}
