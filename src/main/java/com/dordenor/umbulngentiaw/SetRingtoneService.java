package com.dordenor.umbulngentiaw;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A started {@link IntentService} that sets an audio track as the device's ringtone,
 * notification sound or alarm sound: it copies the track into the shared folder for that kind
 * of sound, enters the copy in the media store and makes it the default of its type.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.dordenor.umbulngentiaw.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dordenor.umbulngentiaw.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.dordenor.umbulngentiaw.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = BROADCAST_ERROR;
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            final String path = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type).getAbsolutePath();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before holds the same path: its old entry goes first.
            final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            final Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException ex) {
            ex.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the track (an asset in the playlist's folder, a local file or a remote file) into the
     * shared storage folder for the type of sound, under the track's file name.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final String path = Uri.parse(item.uri).getPath();
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(path).getName());
        file.getParentFile().mkdirs();
        final InputStream source;
        if (item.isRemote()) {
            source = new URL(item.uri).openStream();
        } else if (item.isAsset()) {
            source = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        } else {
            source = new FileInputStream(path);
        }
        try (InputStream in = source; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }
}
