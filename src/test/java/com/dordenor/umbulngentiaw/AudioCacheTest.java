/*
 * Robolectric tests that open the Audio198339 screen through AppStart and then reach the
 * AudioCacheService and AudioService instances it is bound to. They check cache entries, files on
 * disk and broadcasts as the track menu and direct calls change them. Services the app starts do
 * not run on their own: the helpers drain the started intents, run the loader, saver and
 * downloader in new instances, and idle every looper so that the results and broadcasts arrive. A
 * local MediaServer on port 8765 serves the files under MEDIA for each test, and AsyncTasks run on
 * an inline executor.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mediaserver.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache: bound, loaded and saved; the track menu's cache and transport items; the status task. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Must equal an entry of R.array.Audio198339_track_files, and its host and port match the
     * MediaServer started in setUp.
     */
    private static final String REMOTE = "http://localhost:8765/remote.wav";
    /**
     * The file name that the screen's cache service loads and saves, as the FILENAME extra of its
     * loader and saver shows.
     */
    private static final String CACHE_FILE = "Audio198339_cache.dat";
    /**
     * A relative path, so it is resolved against the working directory of the test run.
     */
    private static final File MEDIA = new File("src/test/resources/media");
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        // Code under test that checks the external storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tasks' background work runs inline on the thread that executes them instead of on a pool
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        server = new MediaServer(8765, MEDIA, "stream.wav", 4, 64);
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test's server.
        server.stop();
    }

    /**
     * Delivers everything posted to the main thread, such as service connections, broadcasts and
     * task results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service instance behind the binder that the screen was given for the same intent. */
    private <S> S service(Class<S> type, String action) {
        // A list, so that the anonymous connection can hand its result back through an effectively
        // final variable.
        List<Object> found = new ArrayList<>();
        // The same action as the screen's bind: null builds the plain intent, which AppStart maps
        // to AudioService's binder and which falls to the default binder for AudioCacheService, so
        // both tests and screen reach the same instances.
        app.bindService(new Intent(action, null, app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Assumes each binder is a LocalBinder whose serviceRef still holds its service.
                found.add(((LocalBinder<?>) binder).serviceRef.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // The connection arrives only once the main looper idles; found.get(0) throws if no
        // connection was made.
        idle();
        return type.cast(found.get(0));
    }

    /** The last started intent of the given service, or null. */
    private Intent started(Class<? extends Service> type) {
        Intent last = null;
        // getNextStartedService removes each intent it returns, so a call drains the whole queue
        // and drops intents of other services too; a test that needs one of those must take it
        // first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Services are told apart by the class name of the intent's component.
            if (intent.getComponent().getClassName().equals(type.getName())) {
                last = intent;
            }
        }
        // Keeps the last match, so a second start of the same service wins over the first.
        return last;
    }

    /** Runs the intent in a new instance of the IntentService, then delivers its broadcasts. */
    private void run(Class<? extends IntentService> type, Intent... intents) {
        // A fresh instance is created with the first intent, then each intent is delivered with
        // start id i + 1, as repeated starts would give.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // The IntentService handles its intents on its own worker looper, so every other looper is
        // idled first, then the main one for the broadcasts sent.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        idle();
    }

    /**
     * The shadow keeps every broadcast sent since the last clear, so this returns the latest one
     * with the action, or null.
     */
    private Intent broadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static int remoteIndex(Audio198339 audio) {
        // -1 when REMOTE is not among the screen's tracks.
        return Arrays.asList(audio.getResources().getStringArray(R.array.Audio198339_track_files)).indexOf(REMOTE);
    }

    /**
     * Calls the lifecycle methods directly to re-run the screen's start work without rebuilding
     * it.
     */
    private static void restart(Audio198339 audio) {
        audio.onStop();
        audio.onStart();
        idle();
    }

    @Test
    public void boundOnStartLoadsItsFileAndTheSavedMapComesBackOnDestroy() {
        AppStart.openAudioScreen();
        // With a null action this is the instance the screen is bound to.
        AudioCacheService cache = service(AudioCacheService.class, null);
        // Opening the screen starts a loader for its file, which has not run yet.
        Intent load = started(AudioCacheLoader.class);
        assertEquals(CACHE_FILE, load.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME"));

        // A load result for another file is ignored.
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADED);
        app.sendBroadcast(new Intent("com.dordenor.umbulngentiaw.AudioCacheLoader.broadcast.LOADED")
                .putExtra("com.dordenor.umbulngentiaw.extra.FILENAME", "other.dat")
                .putExtra("com.dordenor.umbulngentiaw.extra.AUDIO_CACHE", other));
        idle();
        // Nothing has loaded, so the loaded name is still empty.
        assertEquals("", cache.loadedFilename);
        assertFalse(cache.contains(REMOTE));

        run(AudioCacheLoader.class, load); // no file yet: loaded empty
        assertEquals(CACHE_FILE, cache.loadedFilename);
        cache.setStatusWithDuration(REMOTE, 1234, CacheItem.CacheState.DOWNLOADED);
        cache.setFilePath(REMOTE, "/cache/remote.wav");
        cache.setPersistent(REMOTE, true);

        // Destroying the service starts a saver for the loaded file.
        cache.onDestroy();
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // The saved map loads back the same.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.loadCache(CACHE_FILE);
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        CacheItem item = next.getItem(REMOTE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertEquals(1234, item.duration);
        assertEquals("/cache/remote.wav", item.filePath);
        assertTrue(item.persistent);
    }

    @Test
    public void anotherLoadedFileIsSavedBeforeTheScreensFileLoads() {
        Audio198339 audio = AppStart.openAudioScreen();
        AudioCacheService cache = service(AudioCacheService.class, null);
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        // Pretends a different file is loaded so that the restart's load must save it first.
        cache.loadedFilename = "other.dat";
        restart(audio);
        // The screen's file waits as pending until the save of other.dat ends.
        assertEquals(CACHE_FILE, cache.pendingFilename);
        Intent save = started(AudioCacheSaver.class);
        assertEquals("other.dat", save.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME"));
        run(AudioCacheSaver.class, save);
        // The save's end starts the pending load, which run() then carries out.
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        assertEquals(CACHE_FILE, cache.loadedFilename);
        // Loaded, the pending name goes back to empty.
        assertEquals("", cache.pendingFilename);

        // A load of the file still being saved waits for the save to end.
        cache.saveCache(CACHE_FILE);
        save = started(AudioCacheSaver.class);
        cache.loadCache(CACHE_FILE);
        // Null, because no loader has been started for the file still being saved.
        assertNull(started(AudioCacheLoader.class));
        run(AudioCacheSaver.class, save);
        // The save's end starts the waiting load.
        assertEquals(CACHE_FILE, started(AudioCacheLoader.class).getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME"));
    }

    @Test
    public void downloadItemsFetchTheTrackReuseItAndDeleteRemovesIt() throws Exception {
        Audio198339 audio = AppStart.openAudioScreen();
        AudioCacheService cache = service(AudioCacheService.class, null);
        int remote = remoteIndex(audio);
        // A track not being downloaded has no cancel item, so the menu returns false.
        assertFalse(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_cancel_download));

        assertTrue(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_download_and_play));
        // The menu item only queues the track; the download runs next.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(REMOTE));
        run(FileDownloader.class, started(FileDownloader.class));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(REMOTE));
        File file = new File(cache.getFilePath(REMOTE));
        // The cached file holds exactly the server's bytes.
        assertArrayEquals(Files.readAllBytes(new File(MEDIA, "remote.wav").toPath()), Files.readAllBytes(file.toPath()));
        // The download-and-play item marks its download to play once done, which starts
        // AudioService with PLAY for the same row.
        assertTrue(broadcast("com.dordenor.umbulngentiaw.AudioCache.broadcast.DOWNLOADED")
                .getBooleanExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", false));
        Intent play = started(AudioService.class);
        assertEquals("com.dordenor.umbulngentiaw.audio.action.PLAY", play.getAction());
        assertEquals(remote, play.getIntExtra("com.dordenor.umbulngentiaw.extra.TRACK_INDEX", -1));

        // A cached file is reused, and played when asked to, unless overwrite is asked for.
        assertTrue(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_download_and_play));
        assertEquals(remote, started(AudioService.class).getIntExtra("com.dordenor.umbulngentiaw.extra.TRACK_INDEX", -1));
        // Reusing the cached file leaves the entry READY, and ALREADY_IN_CACHE gives the path of
        // the file kept.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(REMOTE));
        assertEquals(file.getPath(), broadcast("com.dordenor.umbulngentiaw.AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra("com.dordenor.umbulngentiaw.extra.TO_PATH"));
        cache.downloadAudio(REMOTE, true, false);
        // This direct call starts a new download from REMOTE even though the file is cached.
        assertEquals(REMOTE, started(FileDownloader.class).getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI"));

        assertTrue(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_delete_download));
        assertFalse(file.exists());
        // Deleting leaves the entry uncached and READY, and the DELETED broadcast names the
        // track's URI.
        assertFalse(cache.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(REMOTE));
        assertEquals(REMOTE, broadcast("com.dordenor.umbulngentiaw.AudioCache.broadcast.DELETED")
                .getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI"));

        // A kept entry whose file is already gone is reset without a DELETED broadcast.
        shadowOf(app).clearBroadcastIntents();
        cache.setPersistent(REMOTE, true);
        // The entry claims a download whose file was already removed above.
        cache.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADED);
        assertTrue(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_delete_download));
        assertFalse(cache.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(REMOTE));
        assertNull(broadcast("com.dordenor.umbulngentiaw.AudioCache.broadcast.DELETED"));

        // A delete that ends after the service is destroyed still removes the file and reports it.
        assertTrue(file.createNewFile());
        cache.setPersistent(REMOTE, true);
        assertTrue(cache.deleteAudio(REMOTE));
        // Destroyed before the looper idles, so the delete's result is delivered after the service
        // is gone.
        cache.onDestroy();
        idle();
        assertFalse(file.exists());
        assertEquals(REMOTE, broadcast("com.dordenor.umbulngentiaw.AudioCache.broadcast.DELETED")
                .getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI"));
    }

    @Test
    public void cancelItemStopsTheDownloadUnderWay() {
        Audio198339 audio = AppStart.openAudioScreen();
        AudioCacheService cache = service(AudioCacheService.class, null);
        int remote = remoteIndex(audio);
        assertTrue(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_download));
        // Taken before the cancel item is chosen, since the next started() call would drain it.
        Intent download = started(FileDownloader.class);
        // Marking the entry as downloading makes the menu offer the cancel item.
        cache.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADING);
        assertTrue(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_cancel_download));
        Intent cancel = started(FileDownloader.class);
        assertEquals("com.dordenor.umbulngentiaw.FileDownloader.action.CANCEL", cancel.getAction());
        // Both intents go to one instance, the download with start id 1 and the cancel with start
        // id 2.
        run(FileDownloader.class, download, cancel);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(REMOTE));
        // Besides the CANCELLED state, no partial file remains at the entry's path.
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
    }

    @Test
    public void downloadOfRefusedMimeTypeIsAnError() {
        // Sent directly, without the screen: the server's status page is fetched while text/html
        // is refused.
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI", "http://localhost:8765/7.html")
                .putExtra("com.dordenor.umbulngentiaw.extra.TO_PATH", new File(app.getCacheDir(), "7.html").getPath())
                .putStringArrayListExtra("com.dordenor.umbulngentiaw.extra.UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(Arrays.asList("text/html")));
        run(FileDownloader.class, download);
        // The error names the refused type, and no file is left behind.
        assertTrue(broadcast("com.dordenor.umbulngentiaw.FileDownloader.broadcast.ERROR")
                .getStringExtra("com.dordenor.umbulngentiaw.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(app.getCacheDir(), "7.html").exists());
    }

    @Test
    public void transportItemsActOnTheChosenTrack() {
        Audio198339 audio = AppStart.openAudioScreen();
        AudioService player = service(AudioService.class, "com.dordenor.umbulngentiaw.audio.action.START");
        AudioCacheService cache = service(AudioCacheService.class, null);
        assertTrue(AppStart.chooseTrackMenuItem(audio, 1, R.string.audio_context_menu_play));
        // Play and resume each send AudioService the row the menu was opened on.
        assertEquals(1, started(AudioService.class).getIntExtra("com.dordenor.umbulngentiaw.extra.TRACK_INDEX", -1));
        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_resume));
        assertEquals(0, started(AudioService.class).getIntExtra("com.dordenor.umbulngentiaw.extra.TRACK_INDEX", -1));
        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_pause));
        // Pause and stop send the player's own actions.
        assertEquals(player.getPauseAction(), started(AudioService.class).getAction());
        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_stop));
        assertEquals(player.getStopAction(), started(AudioService.class).getAction());
        cache.setDuration(REMOTE, 5000);
        assertTrue(AppStart.chooseTrackMenuItem(audio, remoteIndex(audio), R.string.audio_context_menu_rewind));
        // Rewinding the remote row sets the entry's 5000 ms duration back to 0.
        assertEquals(0, cache.getItem(REMOTE).duration);
    }

    @Test
    public void statusTaskKeepsEntriesInStepWithThePlayerAndTheFiles() {
        // Every source the fake player opens reports 60000 ms, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio198339 audio = AppStart.openAudioScreen();
        // Taken first, since the later service() and started() calls would drain it.
        Intent load = started(AudioCacheLoader.class);
        AudioService player = service(AudioService.class, "com.dordenor.umbulngentiaw.audio.action.START");
        AudioCacheService cache = service(AudioCacheService.class, null);
        Playlist playlist = ((PlaylistAdapter) audio.recyclerView.getAdapter()).playlist;
        String first = playlist.getItemUri(0);
        audio.recyclerView.getChildAt(0).performClick();
        // The play intent from the row click is handed to the bound player by hand.
        player.onStartCommand(started(AudioService.class), 0, 1);
        idle();
        cache.setStatus(REMOTE, CacheItem.CacheState.PLAYING);
        // REMOTE now claims to be playing and kept, while its file does not exist.
        cache.setFilePath(REMOTE, "/missing/remote.wav");
        cache.setPersistent(REMOTE, true);

        // The saved map loads, and its LOADED report starts the status task.
        cache.saveCache(CACHE_FILE);
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        run(AudioCacheLoader.class, load);
        // After the load, the track the player plays stays PLAYING, REMOTE becomes STOPPED, and
        // its missing file leaves it uncached.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(first));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(REMOTE));
        assertFalse(cache.isCached(REMOTE));

        // A queued entry starts downloading.
        cache.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        // Restarting the screen runs the status task again, which starts the queued download.
        restart(audio);
        assertEquals(REMOTE, started(FileDownloader.class).getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndItsEntryFollowsThePlayer() {
        // Records every source the player opens, to show which one the track played from.
        List<DataSource> opened = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        Audio198339 audio = AppStart.openAudioScreen();
        AudioService player = service(AudioService.class, "com.dordenor.umbulngentiaw.audio.action.START");
        AudioCacheService cache = service(AudioCacheService.class, null);
        int remote = remoteIndex(audio);
        assertTrue(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_download));
        run(FileDownloader.class, started(FileDownloader.class));
        // With the server gone, the track can only play from its cached file.
        server.stop();

        audio.recyclerView.getChildAt(remote).performClick();
        player.onStartCommand(started(AudioService.class), 0, 1);
        idle();
        // The last source opened is the downloaded file, and the player is not streaming.
        assertEquals(DataSource.toDataSource(cache.getFilePath(REMOTE)), opened.get(opened.size() - 1));
        assertFalse(player.isStreaming());
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(REMOTE));
        // Start id 2 follows the play intent's 1; the entry then follows the player to PAUSED.
        player.onStartCommand(new Intent(player.getPauseAction()), 0, 2);
        idle();
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(REMOTE));
    }
}
