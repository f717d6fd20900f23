package com.dordenor.umbulngentiaw;

/**
 * The audio cache: per remote URI, the downloaded file, its duration, its status and whether it is
 * kept on disk. AudioCacheMap holds it; AudioCacheService forwards to that map.
 */
public interface AudioCache {
	/**
	 * Told of each status change of an entry.
	 */
	interface StatusListener {
		void onStatusChanged(String path, CacheItem.CacheState status);
	}

	void setListener(StatusListener listener);
	CacheItem getItem(String fromUri);
	String getCachePath();
	void setDuration(String fromUri, int duration);
	void setStatusWithDuration(String fromUri, int duration, CacheItem.CacheState status);
	void setStatus(String fromUri, CacheItem.CacheState status);
	void setFilePath(String fromUri, String toPath);
	void setPersistent(String fromUri, boolean persistent);
	boolean contains(String fromUri);
	boolean isCached(String fromUri);
	CacheItem.CacheState getStatus(String fromUri);
	String getFilePath(String fromUri);
	String getFileName(String fromUri);
	String createFilePath(String fromUri);
}
