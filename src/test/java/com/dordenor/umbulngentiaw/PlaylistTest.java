/*
 * Tests the Playlist type and the playlist manager service directly, without a screen. shipped
 * builds the same four-track list the app builds from its resource arrays. save writes it to the
 * file the manager reads, with a chosen timestamp, and load builds a LOAD request naming that file
 * and a maximum age. run starts the manager with one request, idles the worker loopers and returns
 * the status the manager stored. The outcome is checked through that status, the last broadcast's
 * action and its status extra.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The playlist's rules and the playlist manager's load, cancel and max age. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The action prefix; a request name is appended to it, as in ACTION + "LOAD".
     */
    private static final String ACTION = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.action.";
    /**
     * The extra-key prefix shared by the FILENAME, MAX_AGE_MILLISECS and STATUS extras.
     */
    private static final String EXTRA = "com.dordenor.umbulngentiaw.PlaylistManager.extra.";
    private static final String FILE = "Audio198339_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noCurrentPlaylist() {
        Audio198339_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Each call builds a new Playlist, so a test can change one copy without touching another. The
     * four arrays are passed as files, titles, descriptions and types, in that order.
     */
    private Playlist shipped() {
        Resources res = app.getResources();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio198339/list";
        builder.className = Audio198339.class.getName();
        builder.type = Playlist.Type.AUTOMATIC;
        builder.source = Playlist.Builder.Source.ARRAYS;
        builder.setTracks(res.getStringArray(R.array.Audio198339_track_files),
                res.getStringArray(R.array.Audio198339_track_titles),
                res.getStringArray(R.array.Audio198339_track_descriptions),
                res.getStringArray(R.array.Audio198339_track_types));
        return builder.build();
    }

    private void save(Playlist playlist, long timestamp) throws Exception {
        // The timestamp is set after the file is built from the playlist, so a test can date a
        // saved list in the past.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
        file.timestamp = timestamp;
        // Mode 0 is a private app file, the same name the LOAD request passes in FILENAME.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            file.write(out);
        }
    }

    /**
     * putExtra returns the same intent, so the request is built in one chain.
     */
    private static Intent load(long maxAge) {
        return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static void idleWorkers() {
        // Only the worker loopers are idled; the manager's job runs on them, and the broadcasts it
        // sends are recorded without idling the main looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Runs one request and returns the manager's stored status. */
    private PlaylistStatus run(Intent request) {
        // flags 0 and start id 1 for a single request on a new service instance.
        Robolectric.buildService(Audio198339_PlaylistManager.class, request).create().startCommand(0, 1);
        idleWorkers();
        return Audio198339_PlaylistManager.readStatus(app);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Keeps the part after the last dot, so the broadcast is compared by its short name.
        return sent.get(sent.size() - 1).getAction().replaceAll(".*\\.", "");
    }

    @Test
    public void maxAgeLoadsFreshRejectsStaleAndNonPositiveTurnsItOff() throws Exception {
        // The file is two days old. With a one-day maximum age it is too old, so the status is
        // STALE and PLAYLIST_NOT_LOADED is broadcast.
        save(shipped(), System.currentTimeMillis() - 2 * DAY);
        assertEquals(PlaylistStatus.STALE, run(load(DAY)));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // A maximum age of 0 switches the age check off, so the same two-day-old file loads as
        // FRESH and becomes the current playlist.
        assertEquals(PlaylistStatus.FRESH, run(load(0)));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(shipped().items, Audio198339_PlaylistManager.getCurrentPlaylist().items);

        // Saved just now, the file is well inside one day and loads FRESH.
        save(shipped(), System.currentTimeMillis());
        assertEquals(PlaylistStatus.FRESH, run(load(DAY)));
    }

    @Test
    public void missingFileIsNotFound() {
        // No file is saved in this test, so LOAD ends NOT_FOUND, and the same status travels as a
        // string extra on the last broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, run(load(DAY)));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("NOT_FOUND", sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        save(shipped(), System.currentTimeMillis());
        // CANCEL is started first; the later LOAD (start id 2) and EXPAND (start id 3) run on the
        // same service instance.
        ServiceController<Audio198339_PlaylistManager> manager = Robolectric
                .buildService(Audio198339_PlaylistManager.class, new Intent(ACTION + "CANCEL")).create().startCommand(0, 1);
        manager.withIntent(load(DAY)).startCommand(0, 2);
        idleWorkers();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio198339_PlaylistManager.readStatus(app));
        assertEquals("ERROR", lastBroadcast());

        // A current playlist is set so that EXPAND has a list to work on.
        Audio198339_PlaylistManager.setCurrentPlaylist(shipped());
        manager.withIntent(new Intent(ACTION + "EXPAND")).startCommand(0, 3);
        idleWorkers();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio198339_PlaylistManager.readStatus(app));

        // A builder cancelled before any tracks are added builds an empty list from one track and
        // still reports itself cancelled.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "name");
        expander.cancel();
        String[] one = {"track1.wav"};
        assertEquals(0, expander.addTracks(one, one, one, new String[] {"asset"}).build().size());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void shuffleKeepsEveryIndexOnceWithTheCurrentTrackFirst() {
        Playlist playlist = shipped();
        // After shuffling, the current index 2 must lead the order, and the sorted order must be
        // exactly 0 to 3, so no index is lost or doubled.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        assertEquals(2, (int) playlist.order.get(0));
        List<Integer> sorted = new ArrayList<>(playlist.order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
    }

    @Test
    public void matchesTheSameListWhateverItsTracksOrModes() {
        Playlist playlist = shipped();
        Playlist other = shipped();
        // Removing a track, changing the repeat mode and shuffling must not stop a match. A null
        // list, another class name or another key does.
        other.items.remove(0);
        other.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        other.shuffle();
        assertTrue(playlist.matches(other));
        assertFalse(playlist.matches(null));
        other.className = "other.Activity";
        assertFalse(playlist.matches(other));
        other = shipped();
        other.key = "other";
        assertFalse(playlist.matches(other));
    }
}
