/*
 * Robolectric tests of the Audio198339 screen, each opening it through AppStart.openAudioScreen
 * and then checking what the screen shows, starts or keeps. Actions are observed through the
 * shadows: recorded activity starts give the share and up-arrow intents, recorded service starts
 * give the play commands, and the latest toast reports a mode change. The helpers consume these
 * recorded intents, so each one must be read right after the action that produced it. Where the
 * service is needed, the test binds to it, takes the instance from the LocalBinder and calls
 * onStartCommand itself, because Robolectric records a started service without running it.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio screen: toolbar, rows, menus, share, shuffle and repeat, up arrow. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Runs every task already queued on the paused main looper without moving its clock, so posted
     * UI updates and service connections land before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reaches the Playlist through the list's adapter; the cast holds only while the recycler's
     * adapter is a PlaylistAdapter.
     */
    private static Playlist playlist(Audio198339 audio) {
        return ((PlaylistAdapter) audio.recyclerView.getAdapter()).playlist;
    }

    private static Toolbar toolbar(Audio198339 audio) {
        return (Toolbar) audio.findViewById(R.id.toolbar);
    }

    /**
     * Takes, and so removes, the next recorded activity start, fails unless it is a send intent,
     * and returns its text extra; with no pending start it fails on the null intent.
     */
    private static String sharedText(Audio198339 audio) {
        Intent send = shadowOf(audio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Clicks the toolbar's share item as a menu click, then reads the send intent that the click
     * started.
     */
    private static String optionsShare(Audio198339 audio) {
        shadowOf(audio).clickMenuItem(R.id.share);
        return sharedText(audio);
    }

    /**
     * Gives the most recent service start recorded for the application; the index is -1 and throws
     * if none was started.
     */
    private static Intent lastStartedService(Audio198339 audio) {
        List<Intent> started = shadowOf(audio.getApplication()).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    private static void click(Audio198339 audio, int id) {
        audio.findViewById(id).performClick();
    }

    /**
     * Finds the remote URL's position in the track file array, or -1 if it is absent; tests use it
     * as both a row position and a playlist index, so rows are taken to follow the array's order.
     */
    private static int remoteIndex(Audio198339 audio) {
        String[] files = audio.getResources().getStringArray(R.array.Audio198339_track_files);
        return Arrays.asList(files).indexOf("http://localhost:8765/remote.wav");
    }

    @Test
    public void opensWithTitleAndOneRowPerTrack() {
        Audio198339 audio = AppStart.openAudioScreen();
        assertEquals(audio.getString(R.string.Audio198339_activity_title), toolbar(audio).getTitle());
        String[] titles = audio.getResources().getStringArray(R.array.Audio198339_track_titles);
        // The child count equals the title count only while every row is laid out on screen.
        assertEquals(titles.length, audio.recyclerView.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = audio.recyclerView.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
    }

    @Test
    public void tapPlaysTheRowAndLongPressSharesItFromTheTrackMenu() {
        Audio198339 audio = AppStart.openAudioScreen();
        // Row 1 sends a PLAY command carrying track index 1; the default of -1 would reveal a
        // missing extra.
        audio.recyclerView.getChildAt(1).performClick();
        Intent play = lastStartedService(audio);
        assertEquals("com.dordenor.umbulngentiaw.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.dordenor.umbulngentiaw.extra.TRACK_INDEX", -1));

        int remote = remoteIndex(audio);
        AudioItem item = playlist(audio).getItem(remote);
        // The track menu's share places the URI inside the listening_to argument, after the title
        // and a space. The options share of a playing remote track below differs: there the URI
        // follows the formatted text.
        assertTrue(AppStart.chooseTrackMenuItem(audio, remote, R.string.audio_context_menu_share));
        assertEquals(audio.getString(R.string.listening_to, item.title + " " + item.uri), sharedText(audio));
    }

    @Test
    public void optionsShareNamesWhatPlaysOrTheListsCurrentTrack() {
        Audio198339 audio = AppStart.openAudioScreen();
        Playlist list = playlist(audio);
        // With nothing playing, the options share falls back to the list's current item, here
        // index 0, and shows only its title while that item has no details.
        list.setCurrentIndex(0);
        AudioItem first = list.getItem(0);
        assertEquals(audio.getString(R.string.listening_to, first.title), optionsShare(audio));
        first.artist = "Artist";
        first.album = "Album";
        first.year = "1999";
        // Details go in parentheses after the title, joined by a comma and a space. The lines
        // below show an empty artist and a null album both dropped, so with only the year left the
        // result is " (1999)".
        assertEquals(audio.getString(R.string.listening_to, first.title + " (Artist, Album, 1999)"),
                optionsShare(audio));
        first.artist = "";
        assertEquals(audio.getString(R.string.listening_to, first.title + " (Album, 1999)"), optionsShare(audio));
        first.album = null;
        assertEquals(audio.getString(R.string.listening_to, first.title + " (1999)"), optionsShare(audio));

        // Once the service has a track, its title and, for a remote track, its URL are shared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        int remote = remoteIndex(audio);
        // A one-slot array lets the anonymous connection callback hand back the service instance.
        AudioService[] service = new AudioService[1];
        audio.getApplication().bindService(new Intent("com.dordenor.umbulngentiaw.audio.action.START", null,
                audio, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = (AudioService) ((LocalBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // Delivers the connection so service[0] is set before it is used.
        idle();
        audio.recyclerView.getChildAt(remote).performClick();
        // The row click only records a PLAY start; handing that intent to the service is what
        // makes it play the remote track.
        service[0].onStartCommand(lastStartedService(audio), 0, 1);
        idle();
        AudioItem item = list.getItem(remote);
        // The playing row's marker shows, while the other rows' markers are INVISIBLE, which keeps
        // their space.
        assertEquals(View.VISIBLE, audio.recyclerView.getChildAt(remote).findViewById(R.id.item_marker).getVisibility());
        assertEquals(View.INVISIBLE, audio.recyclerView.getChildAt(0).findViewById(R.id.item_marker).getVisibility());
        assertEquals(audio.getString(R.string.listening_to, item.title) + " " + item.uri, optionsShare(audio));
    }

    @Test
    public void repeatCyclesAndShuffleTogglesWithToastsKeptAcrossARestart() {
        Audio198339 audio = AppStart.openAudioScreen();
        // From the default OFF, one tap sets repeat to the current song, with its toast and the
        // repeat-one icon.
        click(audio, R.id.indicator_repeat);
        assertEquals(audio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) audio.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(audio, R.id.indicator_shuffle);
        assertEquals(audio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // A new screen instance reads back both modes, so the modes are kept outside the activity.
        audio = AppStart.openAudioScreen();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(audio).repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(audio).shuffleMode);
        // Repeat then moves on to all songs and then back to off, completing its three-step cycle.
        click(audio, R.id.indicator_repeat);
        assertEquals(audio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(audio, R.id.indicator_repeat);
        assertEquals(audio.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist(audio).repeatMode);
        click(audio, R.id.indicator_shuffle);
        assertEquals(audio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submenusCheckTheKeptModes() {
        Audio198339 audio = AppStart.openAudioScreen();
        Menu menu = toolbar(audio).getMenu();
        // Both submenus start with off checked, which are the modes each test begins with.
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        shadowOf(audio).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(audio).clickMenuItem(R.id.shuffle_mode_on);
        // The menu shows new checks only after invalidation and a looper pass, so the menu is
        // fetched again afterwards.
        audio.invalidateOptionsMenu();
        idle();
        menu = toolbar(audio).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void upArrowLeadsBackToHome() {
        Audio198339 audio = AppStart.openAudioScreen();
        Toolbar toolbar = toolbar(audio);
        // The navigation button has no public id, so it is found as the ImageButton whose content
        // description matches the toolbar's navigation description.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && child.getContentDescription() != null
                    && child.getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                child.performClick();
            }
        }
        // Going up starts HomeActivity and finishes this screen.
        Intent up = shadowOf(audio).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(audio.isFinishing());
    }
}
