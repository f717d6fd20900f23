/*
 * Robolectric tests that drive AudioService playback from the audio screen and check both the
 * service's state and the screen's display. Each test opens the screen, binds to the service to
 * keep its instance, then acts through taps and menu clicks. Taps only record start intents, so
 * deliver passes each recorded AudioService intent to onStartCommand. The main looper's clock is
 * then moved by hand with idle, which lets preparation, ticks, track ends and errors happen in a
 * set order. Shadow media players take their length and prepare delay from MediaInfo, which setup
 * sets for every source and some tests set for the remote URL.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import mediaserver.MediaServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback through AudioService, driven and watched from the audio screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This URL must match the remote entry in the track files and the port that the media server
     * below listens on.
     */
    private static final String REMOTE = "http://localhost:8765/remote.wav";
    /** Every source holds a 5 s track, prepared 100 ms after prepareAsync. */
    private static final int LENGTH = 5000;
    private static final int PREPARE = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen is opened per test; service stays null until the binding delivers it in setup.
     */
    private Audio198339 screen;
    private AudioService service;

    @Before
    public void openAudioScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, PREPARE));
        screen = AppStart.openAudioScreen();
        // the test reaches the service as the screen does, through its LocalBinder
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((LocalBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // idle(0) runs the queued connection callback, so service is set before any test body
        // runs.
        idle(0);
    }

    @Test
    public void tappingATrackPlaysItAndTheScreenFollows() {
        tap(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track One", text(R.id.track_title));
        // "0:05" is LENGTH, 5000 ms, formatted.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // the elapsed time ticks each second; dragging the bar seeks
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener directly as a user drag (fromUser true) to 3000 ms; idle(0) then lets
        // the seek and the display update run.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        idle(0);
        assertEquals(3000, service.getPosition());
        assertEquals(3000, bar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void remoteTrackPlaysFromTheMediaServer() throws IOException {
        // Serves files from the test media folder on port 8765, the port in REMOTE.
        MediaServer server = new MediaServer(8765, new File("src/test/resources/media"), "stream.wav", 2, 64);
        server.start();
        try {
            // This replaces the 5 s default for the remote URL with the length read from the
            // served file's header. The shown total therefore comes from real media: "0:01" means
            // between 1000 and 1999 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(decode(REMOTE), PREPARE));
            tap(2);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertTrue(service.isStreaming());
            assertEquals("Remote Track", text(R.id.track_title));
            assertEquals("0:01", text(R.id.time_total));
        } finally {
            // The server stops even when an assertion fails, which frees the port.
            server.stop();
        }
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // the elapsed time blinks while paused
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The stop item starts an intent, so deliver hands it over before the state is checked;
        // stopping clears the title and resets the time to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void atATracksEndTheRepeatAndShuffleModesChooseTheNext() {
        // Row 3 is the last track; with repeat OFF, its end after LENGTH stops playback.
        tap(3);
        idle(LENGTH);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState()); // OFF: the list ends

        click(R.id.indicator_repeat); // ONE_TRACK: the track plays again
        tap(1);
        // LENGTH + PREPARE covers the track's end plus the replay's preparation, so the same track
        // is playing again.
        idle(LENGTH + PREPARE);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track Two", service.getTrackTitle());

        click(R.id.indicator_repeat); // ALL_TRACKS: after the last comes the first
        tap(3);
        idle(LENGTH + PREPARE);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Track One", service.getTrackTitle());

        click(R.id.indicator_shuffle); // shuffled: the next in play order
        Playlist playlist = service.getPlaylist();
        // The index that follows 0 in the shuffled play order, read before the current track ends.
        int next = playlist.order.get(playlist.order.indexOf(0) + 1);
        idle(LENGTH + PREPARE);
        assertEquals(next, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(next).title, service.getTrackTitle());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        service.getPlaylist().getItem(0).uri = "missing.wav"; // no such asset
        tap(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // A failed prepare leaves the service stopped, and the title reads "Unable to play"
        // followed by the track title.
        assertEquals("Unable to play Track One", text(R.id.track_title));

        // a source that fails while it plays
        MediaInfo failing = new MediaInfo(LENGTH, PREPARE);
        // This source raises an error once playback reaches 1000 ms; it is registered only for the
        // remote URL, so only row 2 gets it.
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), failing);
        tap(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        idle(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
    }

    @Test
    public void gotoCurrentTrackBringsItsRowIntoViewOrToastsWithoutOne() {
        // In a list one row high, the last row, once it plays, comes into view.
        ViewGroup list = (ViewGroup) view(R.id.recycler);
        // Sets the list's height to one row, measured from the first laid-out child.
        list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, list.getChildAt(0).getHeight()));
        tap(3);
        // Playing row 3 does not scroll the list by itself; only the menu item does, once idle(0)
        // runs its scroll.
        assertEquals(0, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        idle(0);
        assertEquals(3, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
        // null shows that no toast has been raised in this test so far.
        assertNull(ShadowToast.getTextOfLatestToast());

        idle(LENGTH); // the list ends: no track is current
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timesShowMinutesAndFromAnHourHours() {
        // Times truncate to whole seconds, so 999 ms gives 0:00. Minutes are unpadded and seconds
        // have two digits. From 3600000 ms an hours field appears, so 36001000 ms is 10 h 0 min 1
        // s.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:00:01", TimeFormatter.format(36001000));
    }

    /** Taps the track's row, then lets it prepare. */
    private void tap(int position) {
        ((ViewGroup) view(R.id.recycler)).getChildAt(position).performClick();
        // Delivers the PLAY intent, then waits PREPARE so the track is prepared and playing.
        deliver();
        idle(PREPARE);
    }

    private void click(int id) {
        view(id).performClick();
        // The PREPARE wait lets any track that the control started become ready before the caller
        // checks.
        deliver();
        idle(PREPARE);
    }

    /** Hands the intents that the screen started to the service, as the system would. */
    private void deliver() {
        Intent intent;
        // Drains every recorded service start; starts meant for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Flags 0 and start id 1, as for a first start.
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle(0);
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then; 0
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The length of a WAV file that the media server serves, read from its header as a decoder does. */
    private static int decode(String url) throws IOException {
        // Reads only the 44-byte canonical WAV header; a shorter stream makes readFully throw
        // EOFException.
        try (InputStream in = new URL(url).openStream()) {
            byte[] header = new byte[44];
            new DataInputStream(in).readFully(header);
            // Offset 40 holds the data size in bytes and offset 28 the byte rate, so ms = 1000 *
            // size / rate; for example, 88200 bytes at 88200 bytes/s gives 1000 ms. The 1000L
            // keeps the product in long range.
            return (int) (1000L * le(header, 40) / le(header, 28));
        }
    }

    /**
     * Reads an unsigned little-endian 32-bit value. The top byte is widened to long before its
     * 24-bit shift, so a top byte of 0x80 or more stays positive instead of making the int
     * negative.
     */
    private static long le(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16
                | (long) (bytes[offset + 3] & 0xff) << 24;
    }
}
