package com.dordenor.umbulngentiaw;

import android.os.Environment;

/**
 * Whether tracks are cached, and whether the cache's storage can be used.
 */
public class CacheSettings {
	/**
	 * The app has no setting that turns caching off.
	 */
	public static boolean isEnabled() {
		return true;
	}

	/**
	 * @return true if external storage, which holds the cache folder, is mounted
	 */
	public static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
