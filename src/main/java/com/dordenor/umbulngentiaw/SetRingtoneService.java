/*
 * Copies one audio track into the shared media store and makes the copy the device's default
 * ringtone, notification or alarm sound, one intent at a time on the IntentService worker thread.
 * The intent extras give the track, its asset folder and the ringtone type, which picks both the
 * shared folder and the IS_ flags of the new entry. The track is opened before the entry is
 * inserted, its bytes are streamed into the entry, and only then is the entry set as the default.
 * After the try, one broadcast goes out: RINGTONE_SET when all of this finished, ERROR when insert
 * gave no URI or an IOException or SecurityException was caught.
 */
package com.dordenor.umbulngentiaw;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A started {@link IntentService} that sets an audio track as the device's ringtone,
 * notification sound or alarm sound: it enters a copy of the track in the media store, in the
 * shared folder for that kind of sound, and makes it the default of its type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keys of the extras read in onHandleIntent; the ringtone type is a RingtoneManager TYPE_
     * constant and defaults to TYPE_RINGTONE when absent.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.dordenor.umbulngentiaw.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dordenor.umbulngentiaw.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Result actions, sent with CATEGORY_DEFAULT so that receivers filtering on that category
     * match them.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.dordenor.umbulngentiaw.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name given to the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless every step through setting the default succeeds, so an early return
        // from the copy or a caught exception reports failure.
        String action = BROADCAST_ERROR;
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Example: TYPE_ALARM gives DIRECTORY_ALARMS, and TYPE_RINGTONE or any other unlisted
            // value gives DIRECTORY_RINGTONES.
            final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The display name is the last segment of the track's URI path, so a URI ending in
            // /songs/tone.mp3 gives tone.mp3.
            final String name = new File(Uri.parse(item.uri).getPath()).getName();
            // Null when the extension is not known to MimeTypeMap, in which case the entry falls
            // back to audio/mpeg below.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final ContentResolver resolver = getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store chooses the file's location from this
                // folder-relative path; the trailing slash marks it as a folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            } else {
                // Before Android 10 the entry names its file; a copy set before goes first.
                final File folder = Environment.getExternalStoragePublicDirectory(directory);
                folder.mkdirs();
                // The absolute file path is stored in DATA, and the delete below matches on
                // exactly that path, so only an earlier entry of the same name in the same folder
                // is removed.
                values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getAbsolutePath());
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[] { values.getAsString(MediaStore.MediaColumns.DATA) });
            }
            // The track is opened first, so that one that can't be had leaves no entry behind.
            try (InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                // A null URI means no entry was made; the copy is skipped and the result stays
                // ERROR.
                final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        final byte[] buffer = new byte[8192];
                        // Copies in 8 KiB chunks until read returns -1 at the end of the track.
                        for (int count; (count = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, count);
                        }
                    }
                    // Runs only after the output stream is closed, so the default points at a
                    // complete copy.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            }
        } catch (IOException | SecurityException ex) {
            // The failure is logged only; the caller learns of it from the ERROR broadcast sent
            // below.
            ex.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Opens the track: an asset in the playlist's folder, a local file, or a remote file, which is
     * downloaded.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Remote is tested before asset, so an item that reports both is downloaded from its URI.
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        } else if (item.isAsset()) {
            // Example: folder "pl" and uri "a.mp3" open the asset pl/a.mp3; a null or empty folder
            // opens a.mp3 from the assets root.
            return getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        }
        // Any other item is read as a local file at its URI's path.
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
