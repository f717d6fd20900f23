/*
 * Tests the track menu's Track info dialog. setUp makes AsyncTasks run inline, so a menu choice
 * ends with the finished dialog on screen. trackInfo picks Track info for the first track of a
 * type, and section reads one named section while checking that its heading, line and text are
 * shown or hidden together. Asset and remote metadata come from ShadowMediaMetadataRetriever
 * entries, and a live stream's station status comes from the in-process MediaServer through
 * ShoutcastInfoTask. status and fetch run that task directly against a small HttpServer whose
 * answer each test chooses, and tearDown stops whichever server a test started.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import mediaserver.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track menu's Track info for asset, remote and live stream tracks, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Title and status lines in the dialog are joined with the platform line separator.
     */
    private static final String LF = System.getProperty("line.separator");
    private Audio198339 audio;
    /**
     * Set only by tests that start a server; tearDown stops it when present.
     */
    private MediaServer server;
    /**
     * Replaced by each status call; a test that stops it sets it to null so tearDown skips it.
     */
    private HttpServer page;

    @Before
    public void setUp() {
        // Tasks run on the calling thread, so only their posted results wait for the main looper
        // to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = AppStart.openAudioScreen();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (page != null) {
            page.stop(0);
        }
    }

    /** The in-process media server on the port that the track arrays name. */
    private void startServer() throws Exception {
        // The last two arguments show up in the live-stream status as the maximum listeners (32)
        // and the bitrate (128).
        MediaServer media = new MediaServer(8765, new File("src/test/resources/media"), "stream.wav", 32, 128);
        media.start();
        server = media;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * First index with the given type, or -1 when the playlist has none.
     */
    private int index(AudioItem.Type type) {
        Playlist playlist = ((PlaylistAdapter) audio.recyclerView.getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the first track of the type, picks Track info and returns the latest dialog. */
    private Dialog trackInfo(AudioItem.Type type) {
        AppStart.chooseTrackMenuItem(audio, index(type), R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog section, or null when the section (heading, line and text) is hidden. */
    private static String section(Dialog dialog, String name) {
        // Section ids are looked up by name, so "artist" uses artist_heading, artist_line and
        // artist_text.
        View heading = dialog.findViewById(id(name + "_heading"));
        TextView text = dialog.findViewById(id(name + "_text"));
        boolean shown = text.getVisibility() == View.VISIBLE;
        assertEquals(shown, heading.getVisibility() == View.VISIBLE);
        assertEquals(shown, dialog.findViewById(id(name + "_line")).getVisibility() == View.VISIBLE);
        return shown ? text.getText().toString() : null;
    }

    private static int id(String name) {
        // getIdentifier returns 0 when the package has no id of that name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.dordenor.umbulngentiaw");
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void assetTrackShowsTheMetadataItHolds() throws Exception {
        // Every file descriptor is turned into the key "asset@<offset>"; track1 is built with the
        // asset's own start offset, so a retriever set from that asset's descriptor finds the
        // metadata added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource track1;
        try (AssetFileDescriptor file = audio.getAssets().openFd("audio/track1.wav")) {
            track1 = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog dialog = trackInfo(AudioItem.Type.ASSET);
        assertTrue(dialog.isShowing());
        assertEquals("Tone", title(dialog));
        assertEquals("The Band", section(dialog, "artist"));
        assertEquals("Tones", section(dialog, "album"));
        assertEquals("2020", section(dialog, "year"));
        // An asset has no station status, and this track has no description.
        assertNull(section(dialog, "shoutcast"));
        assertNull(section(dialog, "description"));
    }

    @Test
    public void remoteTrackShowsOnlyTheSectionsWithText() {
        // A remote track's metadata is keyed by its URL. Only the artist is given, so the title
        // falls back to track_has_no_title and album and year are hidden.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");

        Dialog dialog = trackInfo(AudioItem.Type.REMOTE_FILE);
        assertEquals(audio.getString(R.string.track_has_no_title), title(dialog));
        assertEquals("Someone", section(dialog, "artist"));
        assertNull(section(dialog, "album"));
        assertNull(section(dialog, "year"));
        assertNull(section(dialog, "shoutcast"));
    }

    @Test
    public void liveStreamShowsStationStatusAndSurvivesRecreation() throws Exception {
        startServer();
        // Reading one byte of the stream makes one listener connected, which is where the current
        // and peak counts of 1 come from.
        try (InputStream listener = new URL("http://localhost:8765/").openStream()) {
            listener.read();
            Dialog dialog = trackInfo(AudioItem.Type.LIVE_STREAM);
            // The title is the track title, a blank line, then the stream name the server was
            // given.
            assertEquals("Live Stream" + LF + LF + "stream.wav", title(dialog));
            assertEquals(audio.getString(R.string.metadata_status_online) + LF
                    + audio.getString(R.string.metadata_current_listeners, 1, 1) + LF
                    + audio.getString(R.string.metadata_peak_listeners, 1) + LF
                    + audio.getString(R.string.metadata_max_listeners, 32) + LF
                    + audio.getString(R.string.metadata_bitrate, 128), section(dialog, "shoutcast"));
            assertEquals("The media server's live stream.", section(dialog, "description"));

            // The scroll position must travel through the saved state into the new screen's
            // trackInfoScrollY.
            dialog.findViewById(R.id.scrollview).setScrollY(40);
            Bundle state = new Bundle();
            audio.onSaveInstanceState(state);
            // A second screen built from the saved state stands in for the recreated activity.
            Audio198339 again = Robolectric.buildActivity(Audio198339.class, audio.getIntent()).setup(state).get();
            // Robolectric's activity keeps its own dialogs and saves none: show the info dialog (id 2)
            // again as the framework's restore of managed dialogs does.
            again.showDialog(2);
            idle();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored != dialog && restored.isShowing());
            assertEquals(title(dialog), title(restored));
            assertEquals(section(dialog, "shoutcast"), section(restored, "shoutcast"));
            assertEquals(40, again.trackInfoScrollY);

            ((AlertDialog) restored).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(again.showingTrackInfo);
        }
    }

    @Test
    public void liveStreamWithoutServerHasNoStationSectionAndIsNotFetchedAgain() throws Exception {
        // With no server listening, the status fetch fails, so the title is just the track title
        // and the station section stays hidden.
        Dialog dialog = trackInfo(AudioItem.Type.LIVE_STREAM);
        assertEquals("Live Stream", title(dialog));
        assertNull(section(dialog, "shoutcast"));
        assertEquals("The media server's live stream.", section(dialog, "description"));

        // The URL that gave no status is skipped from now on, even once a server answers.
        startServer();
        // The dialog is cancelled so the next menu choice opens a new one.
        dialog.cancel();
        assertNull(section(trackInfo(AudioItem.Type.LIVE_STREAM), "shoutcast"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the progress dialog stays up until the test runs
        // them.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Dialog progress = trackInfo(AudioItem.Type.ASSET);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        progress.cancel();
        idle();
        // The task runs only after its dialog was cancelled. Since the latest dialog is still the
        // progress dialog, no info dialog followed.
        queued.forEach(Runnable::run);
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(audio.showingTrackInfo);
    }

    /** Runs the status task against a page server answering with the given code and body. */
    private ShoutcastMetadata status(int code, String body) throws Exception {
        if (page != null) {
            page.stop(0);
        }
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the exact body size in UTF-8 bytes.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        page.start();
        return fetch(page.getAddress().getPort());
    }

    private static ShoutcastMetadata fetch(int port) {
        // A one-element array lets the callback lambda hand its result out; the callback runs once
        // the main looper is idled.
        ShoutcastMetadata[] result = new ShoutcastMetadata[1];
        new ShoutcastInfoTask((item, metadata) -> result[0] = metadata).execute("http://127.0.0.1:" + port + "/stream");
        idle();
        return result[0];
    }

    @Test
    public void statusPageFieldsAreReadInOrder() throws Exception {
        // Fields are read by position: current listeners, status, peak, maximum, unique, bitrate;
        // everything after the sixth comma is the song title, commas included. Upper-case tags are
        // read too.
        ShoutcastMetadata metadata = status(200, "<HTML><BODY>3,0,7,50,2,96,Song, Part 2</BODY></HTML>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Song, Part 2", metadata.getSongTitle());
    }

    @Test
    public void badStatusPagesAndFailedFetchesGiveEmpty() throws Exception {
        // A non-numeric field ("x") gives the shared empty instance rather than a partly filled
        // one.
        assertSame(ShoutcastMetadata.empty(), status(200, "<html><body>3,1,x,50,2,96,Song</body></html>"));
        int port = page.getAddress().getPort();
        page.stop(0);
        page = null;
        // Fetching from the port of the stopped server also gives the empty instance.
        assertSame(ShoutcastMetadata.empty(), fetch(port));
    }
}
