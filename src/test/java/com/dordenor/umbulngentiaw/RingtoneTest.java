/*
 * Robolectric tests for setting a track as ringtone, notification or alarm sound from the audio
 * screen's track menu. setUp mounts external storage, allows writing system settings, grants the
 * storage permission and opens the screen, and each test then takes away one of these or leaves
 * them all. setFromMenu picks a menu item, finds the SetRingtoneService request the screen
 * started, runs that service and returns the last broadcast. assertSetsDefault then checks that
 * the system default for the type points at a media store entry in the type's folder, with only
 * the matching flag set, holding the same bytes as the track. The permission tests step through
 * the dialogs and hand the screen the results it would get back from the settings screen or the
 * permission request.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A track set as ringtone, notification or alarm sound from the track menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The one permission granted or denied here, and the only one the screen may request.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio198339 audio;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WRITE_SETTINGS app-op for this app's uid and package; MODE_ALLOWED lets it change system
        // defaults, and the settings test switches it to MODE_ERRORED.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(STORAGE);
        audio = AppStart.openAudioScreen();
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Read from the adapter on each call, so it is always the list the screen shows.
     */
    private Playlist playlist() {
        return ((PlaylistAdapter) audio.recyclerView.getAdapter()).playlist;
    }

    /**
     * Compares the item type's enum name with the given string and returns the first match, or -1
     * when the list has none.
     */
    private int index(String type) {
        for (int i = 0; i < playlist().size(); i++) {
            if (playlist().getItem(i).type.name().equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /** The last SetRingtoneService request that the screen started, or null. */
    private Intent started() {
        Intent last = null;
        // getAllStartedServices does not remove what it returns, so the loop keeps the last
        // matching request and earlier steps' requests are passed over; null means the screen
        // never started the service.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        return last;
    }

    /** The track menu's item as onCreateTrackMenu adds it: the action's group, the position's id. */
    private static RoboMenuItem trackItem(int group, int position) {
        // Lets a test send an item the menu would not offer, such as a ringtone request without
        // telephony or a position past the list's end.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The next activity that the screen started for a result with the given action. */
    private ShadowActivity.IntentForResult nextStarted(String action) {
        ShadowActivity.IntentForResult next;
        do {
            // Each call removes one started-for-result entry; entries with other actions are
            // dropped, and null ends the search once the queue is empty.
            next = shadowOf(audio).getNextStartedActivityForResult();
        } while (next != null && !action.equals(next.intent.getAction()));
        return next;
    }

    private void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work the dialog's button handler posts to the main thread.
        idle();
    }

    /** Picks the menu item, runs the service it started for the type and returns what that broadcast. */
    private String setFromMenu(int position, int title, int type) {
        // chooseTrackMenuItem is false when the menu has no item with that title, so the test
        // fails before a request is looked for.
        assertTrue(AppStart.chooseTrackMenuItem(audio, position, title));
        Intent request = started();
        // The type extra defaults to 0 when missing, which no RingtoneManager type used here
        // equals.
        assertEquals(type, request.getIntExtra("com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_TYPE", 0));
        Robolectric.buildService(SetRingtoneService.class, request).create().startCommand(0, 1);
        // Worker loopers first, so the service's copy finishes, then the main looper, so its
        // broadcast is delivered.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** Sets the track from the menu and checks the device's default: the media store's entry and its copy. */
    private void assertSetsDefault(int position, int title, int type, String directory, String column) throws Exception {
        assertEquals("com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_SET", setFromMenu(position, title, type));

        // The default names the media store's entry of the copy, filed in the type's folder.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor entry = app.getContentResolver().query(set, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // The relative path is stored with a trailing slash, so DIRECTORY_RINGTONES becomes
            // "Ringtones/".
            assertEquals(directory + "/", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            for (String flag : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM }) {
                // Each of the three flags must be 1 only for the column passed in and 0 for the
                // other two; the flag's name is the failure message.
                assertEquals(flag, flag.equals(column), entry.getInt(entry.getColumnIndexOrThrow(flag)) == 1);
            }
        }
        AudioItem item = playlist().getItem(position);
        // The source is the asset under the playlist's folder, or, for a remote track, the file
        // the media server serves, found in the test resources by the URI's last path segment.
        try (InputStream copy = app.getContentResolver().openInputStream(set);
                InputStream track = item.isAsset() ? app.getAssets().open(playlist().folder + "/" + item.uri)
                        : new FileInputStream("src/test/resources/media/" + Uri.parse(item.uri).getLastPathSegment())) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void ringtoneCopiesAnAssetAndBecomesTheDefault() throws Exception {
        // The track right after the first asset, which the comment below shows is Track Two.
        assertSetsDefault(index("ASSET") + 1, R.string.audio_context_menu_ringtone,
                RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The stored default must also be written into the system settings' RINGTONE value.
        assertEquals(set.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // Track Two is a sound file of its own, not Track One's.
        try (InputStream copy = app.getContentResolver().openInputStream(set); InputStream one = app.getAssets().open("audio/track1.wav")) {
            byte[] bytes = copy.readAllBytes();
            // Bytes 0–3 and 8–11 of a WAV file hold "RIFF" and "WAVE".
            assertEquals("RIFF WAVE", new String(bytes, 0, 4) + " " + new String(bytes, 8, 4));
            assertFalse(Arrays.equals(one.readAllBytes(), bytes));
        }
    }

    @Test
    public void notificationSoundDownloadsARemoteFileAndBecomesTheDefault() throws Exception {
        mediaserver.MediaServer server = new mediaserver.MediaServer(8765, new File("src/test/resources/media"), "stream.wav", 2, 64);
        // Stopped in finally so the port is free for other tests even when an assertion fails.
        server.start();
        try {
            assertSetsDefault(index("REMOTE_FILE"), R.string.audio_context_menu_notification_sound,
                    RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        } finally {
            server.stop();
        }
        // Only the notification default is set; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeHadIsAnErrorAndSetsNothing() {
        // The media server is not running.
        assertEquals("com.dordenor.umbulngentiaw.SetRingtoneService.ERROR", setFromMenu(index("REMOTE_FILE"),
                R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM));
        // The failed fetch leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutTelephonyMissingStorageAndUnknownPosition() {
        // A live stream can't be set; the menu choice gives a toast naming the sound type instead
        // of a request.
        assertTrue(AppStart.chooseTrackMenuItem(audio, index("LIVE_STREAM"), R.string.audio_context_menu_alarm_sound));
        assertEquals(audio.getString(R.string.unable_to_set_live_stream, audio.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without telephony the menu has no ringtone item, and a ringtone request is refused.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_ringtone));
        // Group 1 is sent directly, and the toast shows it is taken as the ringtone action and
        // refused.
        audio.onContextItemSelected(trackItem(1, 0));
        assertEquals(audio.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the notification request is refused and the toast names the sound
        // type.
        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_notification_sound));
        assertEquals(audio.getString(R.string.unable_to_set_no_external_storage, audio.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A position equal to the list's size is one past the last track, so the item can't be
        // found. No request is started anywhere in this test.
        audio.onContextItemSelected(trackItem(3, playlist().size()));
        assertEquals(audio.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void writeSettingsScreenDeclinedThenGrantedResumesTheRequest() {
        // With the app-op errored, each choice asks first in a dialog, and its negative button
        // opens no settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals(audio.getString(R.string.write_settings_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextStarted(Settings.ACTION_MANAGE_WRITE_SETTINGS));

        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_alarm_sound));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = nextStarted(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The settings screen is opened for this app only, through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Back from the settings screen still without access: nothing is set.
        shadowOf(audio).receiveResult(settings.intent, 0, null);
        assertNull(started());

        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_alarm_sound));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        settings = nextStarted(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(audio).receiveResult(settings.intent, 0, null);
        assertEquals(RingtoneManager.TYPE_ALARM,
                started().getIntExtra("com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void storagePermissionDeclinedThenGrantedSetsTheTone() {
        // With the permission denied and no rationale, the screen asks the system directly, and a
        // DENIED answer starts nothing.
        shadowOf(app).denyPermissions(STORAGE);
        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_notification_sound));
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(started());

        // Where Android asks for it, the rationale comes first; its Cancel drops the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_notification_sound));
        assertEquals(audio.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowActivity.PermissionsRequest declined = shadowOf(audio).getLastRequestedPermission();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The same request object means no new permission request was made after the rationale's
        // Cancel.
        assertTrue(declined == shadowOf(audio).getLastRequestedPermission());

        assertTrue(AppStart.chooseTrackMenuItem(audio, 0, R.string.audio_context_menu_notification_sound));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Granted before the answer arrives, so the screen goes on with the notification request.
        shadowOf(app).grantPermissions(STORAGE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started().getIntExtra("com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** Answers the system's permission request that the screen started, as Android hands it back. */
    private void answerStoragePermission(int result) {
        // The request must ask for storage and nothing else; the names and results arrays below
        // pair up by index.
        assertArrayEquals(new String[] { STORAGE }, shadowOf(audio).getLastRequestedPermission().requestedPermissions);
        shadowOf(audio).receiveResult(nextStarted(PackageManager.ACTION_REQUEST_PERMISSIONS).intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        idle();
    }
}
