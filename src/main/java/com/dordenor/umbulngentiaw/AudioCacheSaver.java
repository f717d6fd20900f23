package com.dordenor.umbulngentiaw;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the audio cache map (extra AUDIO_CACHE) to the app's file named by extra FILENAME, and
 * broadcasts SAVED, CANCELLED (the service was stopped meanwhile; the file keeps its old content)
 * or ERROR, each with FILENAME. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.dordenor.umbulngentiaw.extra.AUDIO_CACHE");
		String result = "ERROR";
		// written beside the file, and put in its place once whole
		File temp = new File(getFilesDir(), filename + ".tmp");
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try {
				synchronized (cache) {
					out.writeInt(cache.items.size());
					for (Map.Entry<String, CacheItem> e : cache.items.entrySet()) {
						if (cancelled) break;
						CacheItem item = e.getValue();
						out.writeUTF(e.getKey());
						out.writeUTF(item.filePath);
						out.writeInt(item.duration);
						out.writeUTF(item.status.name());
						out.writeBoolean(item.persistent);
					}
				}
			} finally {
				out.close();
			}
			if (cancelled) {
				result = "CANCELLED";
			} else if (temp.renameTo(getFileStreamPath(filename))) {
				result = "SAVED";
			}
		} catch (IOException e) {
			// result stays ERROR
		}
		temp.delete();
		Intent broadcast = new Intent("com.dordenor.umbulngentiaw.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dordenor.umbulngentiaw.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
