/*
 * Robolectric tests that open the audio screen through AppStart and run the playlist manager
 * service by hand. runManager takes each service the app started, runs each manager request to the
 * end and returns their action names in order, so a test can check which jobs the screen asked
 * for. With no Wi-Fi network set, the screen shows its static playlist built from resource arrays
 * and starts no job. On Wi-Fi it starts LOAD then EXPAND, and the saved file and stored status let
 * a later screen load without expanding. Restarting the screen, or using the refresh menu item,
 * picks the next job from that stored status.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toolbar;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The audio screen's static and dynamic playlists, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * The application whose shadow records every service the screens start; runManager takes the
     * manager requests from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noCurrentPlaylist() {
        // The manager's current playlist is static, so clearing it keeps a list loaded in one test
        // from showing on the next test's screen.
        Audio198339_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Null while the recycler view has no adapter, which is what a dynamic screen shows before the
     * manager has loaded anything.
     */
    private static Playlist shown(Audio198339 audio) {
        PlaylistAdapter adapter = (PlaylistAdapter) audio.recyclerView.getAdapter();
        return (adapter != null) ? adapter.playlist : null;
    }

    /**
     * Runs the playlist manager requests that the app starts, one after the other as the system
     * does, delivering each one's broadcasts; returns their actions.
     */
    private List<String> runManager() {
        List<String> actions = new ArrayList<>();
        // getNextStartedService removes each intent it returns and gives null once none is left;
        // requests that the manager itself starts while running, such as EXPAND after LOAD, join
        // the same queue and are run in this same loop.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (Audio198339_PlaylistManager.class.getName().equals(started.getComponent().getClassName())) {
                // Keeps only the part after the last dot, so an action ending in ".LOAD" is
                // recorded as "LOAD".
                actions.add(started.getAction().replaceAll(".*\\.", ""));
                Robolectric.buildService(Audio198339_PlaylistManager.class, started).create().startCommand(0, 1);
                // Worker loopers are idled before the main one so the background job finishes
                // first and the broadcasts it posts are then delivered on the main thread.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper()) {
                        shadowOf(looper).idle();
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return actions;
    }

    @Test
    public void staticPlaylistIsBuiltFromTheArraysOnAMeteredNetwork() throws Exception {
        Audio198339 audio = AppStart.openAudioScreen();
        Playlist list = shown(audio);
        // The shown list's first four titles must be exactly the resource array, in the array's
        // order.
        assertEquals(Arrays.asList(audio.getResources().getStringArray(R.array.Audio198339_track_titles)),
                Arrays.asList(list.getItem(0).title, list.getItem(1).title, list.getItem(2).title, list.getItem(3).title));
        // Item 1 must exist as an asset under the playlist's folder; openFd throws if it does not.
        audio.getAssets().openFd(list.folder + "/" + list.getItem(1).uri).close();
        assertTrue(list.getItem(2).isDownloadable());
        assertTrue(list.getItem(3).type.isLiveStream());
        assertTrue(runManager().isEmpty());
    }

    @Test
    public void dynamicPlaylistIsExpandedSavedLoadedAndRefreshedOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi type, subtype 0, marked available and connected; this is the network under which
        // the screen takes the dynamic path.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));

        Audio198339 audio = AppStart.openAudioScreen();
        assertNull(shown(audio));
        // The first screen has no saved file, so LOAD is followed by EXPAND in the same run.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        assertEquals(PlaylistStatus.SAVED, Audio198339_PlaylistManager.readStatus(audio));
        assertTrue(new File(audio.getFilesDir(), "Audio198339_playlist.json").exists());
        assertEquals(4, shown(audio).size());
        assertEquals(Audio198339.class.getName(), shown(audio).className);

        // The second screen finds the saved file: it still starts with LOAD but never expands, and
        // shows the same four tracks.
        Audio198339 next = AppStart.openAudioScreen();
        List<String> actions = runManager();
        assertEquals("LOAD", actions.get(0));
        assertFalse(actions.contains("EXPAND"));
        assertEquals(4, shown(next).size());

        shadowOf(next).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) next.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item carries an action view only while its EXPAND job runs, and loses it
        // once the job's broadcast arrives.
        assertNotNull(refresh.getActionView());
        assertEquals(Arrays.asList("EXPAND"), runManager());
        assertNull(refresh.getActionView());
        assertEquals(4, shown(next).size());
    }

    @Test
    public void restartReloadsWhenSavedAndReExpandsWhenExpanded() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        // A controller rather than an activity, so the test can stop and restart the same screen.
        ActivityController<Audio198339> screen = AppStart.openAudioScreenController();
        runManager();
        screen.pause().stop();
        runManager();
        assertEquals(PlaylistStatus.SAVED, Audio198339_PlaylistManager.readStatus(screen.get()));
        screen.restart().resume();
        Intent load;
        // Services that are not the manager are skipped until the manager's own request comes up.
        do { // the screen's start also starts its other services
            load = shadowOf(app).getNextStartedService();
        } while (!load.getComponent().getClassName().equals(Audio198339_PlaylistManager.class.getName()));
        assertTrue(load.getAction().endsWith(".LOAD"));
        // The LOAD request carries a one-day maximum age: 24 × 60 × 60 × 1000 = 86400000 ms.
        assertEquals(86400000L, load.getLongExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));

        screen.pause().stop();
        runManager();
        // Writes the manager's stored status straight into its preferences (mode 0, private), so
        // the next restart sees EXPANDED and must expand again rather than reload.
        app.getSharedPreferences("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        screen.restart().resume();
        assertEquals(Arrays.asList("EXPAND"), runManager());
    }
}
