package com.dordenor.umbulngentiaw;

/**
 * One entry of the audio cache, kept per remote URI.
 */
public class CacheItem {
	/**
	 * The download states and, for the playlist's tracks, the player's states (kept in step by
	 * Audio198339.CacheStatusTask).
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState status = CacheState.NONE;
	/**
	 * True while the downloaded file is kept in the cache.
	 */
	public boolean persistent;
	public String filePath = "";
	public int duration;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
