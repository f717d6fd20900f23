/*
 * Stores one CacheItem per URI in insertion order. Setters create an entry when the URI is new;
 * getters fall back to CacheItem.empty() and add nothing. A status change is reported to the
 * single listener only when it differs from the stored one. The parcel holds a count, then per
 * entry the key, path, duration, status name and persistent flag, and CREATOR reads them back in
 * that order.
 */
package com.dordenor.umbulngentiaw;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory: a CacheItem per remote URI. It goes to AudioCacheSaver and comes
 * back from AudioCacheLoader as a Parcelable extra. The CacheStatusTask thread and the main thread
 * both use it, hence the synchronized members.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Package-private so that AudioCacheSaver can walk it while holding this map's lock.
	 * LinkedHashMap keeps insertion order, so saved or parcelled entries come back in the same
	 * order.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * Takes no lock itself: the setters call it under the map's lock, and CREATOR calls it on a
	 * new map no other thread holds yet.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * The app's cache folder on external storage.
	 */
	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.dordenor.umbulngentiaw/cache/audio").getPath();
	}

	@Override
	public synchronized void setDuration(String fromUri, int duration) {
		entry(fromUri).duration = duration;
	}

	@Override
	public synchronized void setStatusWithDuration(String fromUri, int duration, CacheItem.CacheState status) {
		// Duration goes in first, so a listener told of the new status already sees the new
		// duration; the lock is re-entrant, so the nested synchronized calls do not block.
		setDuration(fromUri, duration);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheState status) {
		StatusListener notify;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			// Setting the same status twice changes nothing and tells the listener nothing.
			if (item.status == status) return;
			item.status = status;
			notify = listener;
		}
		// told outside the lock: the listener sends broadcasts
		if (notify != null) {
			notify.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public synchronized void setFilePath(String fromUri, String toPath) {
		entry(fromUri).filePath = toPath;
	}

	@Override
	public synchronized void setPersistent(String fromUri, boolean persistent) {
		entry(fromUri).persistent = persistent;
	}

	@Override
	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).persistent;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getFileName(String fromUri) {
		return new File(getFilePath(fromUri)).getName();
	}

	/**
	 * @return a path in the cache folder, named after the URI's last segment, with the URI's hash
	 *         keeping apart files of the same name from different places
	 */
	@Override
	public String createFilePath(String fromUri) {
		String segment = Uri.parse(fromUri).getLastPathSegment();
		// For a URI whose last segment is song.mp3, the name is the hash in hex plus "_song.mp3";
		// a URI with no path segment gets the hex alone. toHexString treats the hash as unsigned,
		// so a negative hash still has no minus sign.
		String name = Integer.toHexString(fromUri.hashCode()) + ((segment != null) ? "_" + segment : "");
		return new File(getCachePath(), name).getPath();
	}

	//***************************************
	// Interface [Parcelable]
	//***************************************
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.duration);
			// Status goes by enum name and comes back through valueOf, so the constant names must
			// match on both sides.
			out.writeString(item.status.name());
			out.writeInt(item.persistent ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.filePath = in.readString();
				item.duration = in.readInt();
				item.status = CacheItem.CacheState.valueOf(in.readString());
				// Any nonzero int reads as true, matching the 1 or 0 written above.
				item.persistent = (in.readInt() != 0);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
