package com.dordenor.umbulngentiaw;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's file named by extra FILENAME, as AudioCacheSaver wrote
 * it, and broadcasts LOADED (with the map as extra AUDIO_CACHE), CANCELLED (the service was stopped
 * meanwhile) or ERROR, each with FILENAME. With no such file yet the map is loaded empty, so that
 * the service saves to that file when it ends.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
		AudioCacheMap cache = new AudioCacheMap();
		String result = "LOADED";
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				for (int count = in.readInt(); count > 0 && (! cancelled); count--) {
					String fromUri = in.readUTF();
					cache.setFilePath(fromUri, in.readUTF());
					cache.setDuration(fromUri, in.readInt());
					cache.setStatus(fromUri, CacheItem.CacheState.valueOf(in.readUTF()));
					cache.setPersistent(fromUri, in.readBoolean());
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// no cache saved yet: an empty one
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		if (cancelled) {
			result = "CANCELLED";
		}
		Intent broadcast = new Intent("com.dordenor.umbulngentiaw.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dordenor.umbulngentiaw.extra.FILENAME", filename);
		if (result.equals("LOADED")) {
			broadcast.putExtra("com.dordenor.umbulngentiaw.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
