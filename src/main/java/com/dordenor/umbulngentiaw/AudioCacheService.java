/*
 * A bound and started Android service that keeps an in-memory audio cache map, passes the
 * AudioCache interface through to it, and runs downloads, deletes and save/load of the map through
 * other services. Commands arrive as onStartCommand actions and are handed to FileDownloader,
 * AudioCacheSaver or AudioCacheLoader, whose result broadcasts come back to three inner receivers
 * registered in onCreate. The receivers update item status in the map, and the map's status
 * listener rebroadcasts each change and forwards it to an optional external listener. The loading
 * and saving fields track the most recently started load and save, and pendingFilename holds a
 * load that must wait until a save of the same file has finished. onDestroy unregisters the
 * receivers, asks for the last loaded file to be saved, and drops the map, after which the
 * interface methods return empty defaults.
 */
package com.dordenor.umbulngentiaw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Set only when a load completes, and saved back to in onDestroy; while it is still empty, the
	 * saveCache call in onDestroy does nothing.
	 */
	String loadedFilename = "";
	/**
	 * Name of a load deferred behind a save of the same file; an empty string means nothing is
	 * waiting.
	 */
	String pendingFilename = "";
    private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * loadCache ignores a second request for this same name, and the loader receiver drops results
	 * whose filename differs from it.
	 */
	private String loadingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Read by loadCache to defer a load of the file being saved, and by the saver receiver to drop
	 * results for any other filename.
	 */
	private String savingFilename;
	private FileDownloaderReceiver downloaderReceiver;

	//***************************************
	// Interface [AudioCache]
	//***************************************
	AudioCache cache = new AudioCacheMap();
	
	/**
	 * External listener told of each status change after the change has been broadcast; it may be
	 * null.
	 */
	private AudioCache.StatusListener listener;
	@Override
	public final void setListener(AudioCache.StatusListener listener) {
		this.listener = listener;
	}
	
	/**
	 * This and the interface methods after it pass straight through to the map; once onDestroy has
	 * set cache to null, they return empty defaults (empty item, "", false, NONE) or do nothing.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final String getCachePath() {
		return (cache != null) ? cache.getCachePath() : "";
	}
	
	@Override
	public final void setDuration(String fromUri, int duration) {
		if (cache != null) {
			cache.setDuration(fromUri, duration);
		}
	}
	
	@Override
	public final void setStatusWithDuration(String fromUri, int duration, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatusWithDuration(fromUri, duration, status);
		}
	}
	
	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}
	
	@Override
	public final void setFilePath(String fromUri, String toPath) {
		if (cache != null) {
			cache.setFilePath(fromUri, toPath);
		}
	}
	
	@Override
	public final void setPersistent(String fromUri, boolean persistent) {
		if (cache != null) {
			cache.setPersistent(fromUri, persistent);
		}
	}
	
	@Override
	public final boolean contains(String fromUri) {
		return (cache != null) ? cache.contains(fromUri) : false;
	}
	
	@Override
	public final boolean isCached(String fromUri) {
		return (cache != null) ? cache.isCached(fromUri) : false;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(String fromUri) {
		return (cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri) {
		return (cache != null) ? cache.getFilePath(fromUri) : "";
	}
	
	@Override
	public final String getFileName(String fromUri) {
		return (cache != null) ? cache.getFileName(fromUri) : "";
	}
	
	@Override
	public final String createFilePath(String fromUri) {
		return (cache != null) ? cache.createFilePath(fromUri) : "";
	}
	
	/**
	 * Hands the whole map and the target filename to AudioCacheSaver. Empty names, a null cache,
	 * and a name equal to the save already in flight are skipped, so two SAVE_CACHE commands for
	 * the default file sent before SAVED arrives start only one save.
	 */
	final void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && filename.equals(savingFilename) == false) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			// The cast means the map must be an AudioCacheMap here, the type that goes into the
			// intent as an extra.
			serviceIntent.putExtra("com.dordenor.umbulngentiaw.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			serviceIntent.putExtra("com.dordenor.umbulngentiaw.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;
			startService(serviceIntent);
		}
	}
	
	/**
	 * Starts AudioCacheLoader for the file, or defers it as pending while that file is being
	 * saved; a repeat request for the name already loading is ignored.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && filename.equals(loadingFilename) == false) {
			// A load of the file still being saved waits as pending; the saver receiver starts it
			// once that save has ended.
			if (saving == true && filename.equals(savingFilename)) {
				pendingFilename = filename;
				return;
			}
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.dordenor.umbulngentiaw.extra.FILENAME", filename);
			loading = true;
			loadingFilename = filename;
			startService(serviceIntent);
			// Clears the pending entry once that load has really started, as happens when the
			// saver receiver replays it.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}
	
	/**
	 * Returns true when a download was queued or the file is already on disk, and false for a null
	 * cache, an empty uri, or unavailable storage.
	 */
	public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		
		// An item the map reports as cached whose file no longer exists falls through to a new
		// download rather than being reported ready.
		if (overwrite == false && cache.isCached(fromUri) == true) {
			String toPath = cache.getFilePath(fromUri);
			if (new File(toPath).exists() == true) {
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI", fromUri);
				intent.putExtra("com.dordenor.umbulngentiaw.extra.TO_PATH", toPath);
				intent.putExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}
		
		// Checked before the status is set to QUEUED, so a refusal leaves the item's status
		// unchanged.
		if (CacheSettings.isCacheAvailable() == false) return false;
		cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
		
		File downloadFolder = new File(cache.getCachePath());
		// The result of mkdirs is not checked; a folder that already exists is fine.
		downloadFolder.mkdirs();
		
		// The new path is stored in the map first, because the TO_PATH extra below is read back
		// from the map.
		String toPath = cache.createFilePath(fromUri);
		cache.setFilePath(fromUri, toPath);
		
		Intent intent = new Intent(this, FileDownloader.class);
		
		intent.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI", fromUri);
		intent.putExtra("com.dordenor.umbulngentiaw.extra.TO_PATH", cache.getFilePath(fromUri));
		intent.putExtra("com.dordenor.umbulngentiaw.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", autoPlay);
		// The downloader is always told not to overwrite; the overwrite argument only decides
		// whether the already-cached shortcut above is taken.
		intent.putExtra("com.dordenor.umbulngentiaw.extra.OVERWRITE", false);
		
		// text/html is passed to the downloader as a MIME type it must not accept for this audio
		// request.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.dordenor.umbulngentiaw.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		return true;
	}
	
	/**
	 * Returns false for a null cache, an empty uri, unavailable storage, or an item not cached,
	 * and true otherwise, even when the path is empty or the delete is still running. An existing
	 * file is deleted on a FileDeleteTask whose callback updates the map and broadcasts DELETED or
	 * ERROR; a file that is already gone is reset at once, with no DELETED broadcast.
	 */
	public final boolean deleteAudio(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		
		if (CacheSettings.isCacheAvailable() == false) return false;
		if (cache.isCached(fromUri) == false) return false;
		final String path = cache.getFilePath(fromUri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean result) {
						if (result == true) {
							// onDestroy may have dropped the map while the file was being deleted.
							if (cache != null) {
								cache.setPersistent(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
							}
							broadcastDeleted(fromUri, path);
						} else {
							// In this ERROR broadcast the FILE extra carries the uri, whereas
							// broadcastError sends an empty FILE extra.
							String message = getString(R.string.unable_to_delete_file, path);
							Intent intent = new Intent();
							intent.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.dordenor.umbulngentiaw.extra.ERROR_MESSAGE", message);
							intent.putExtra("com.dordenor.umbulngentiaw.extra.FILE", fromUri);
							sendBroadcast(intent);
						}
					}
				});
				task.execute(path);
			} else {
				// The item is left not persistent and READY, the same state a successful delete
				// gives it.
				cache.setPersistent(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
			}
		}
		return true;
	}
	

	//***************************************
	// Android system callbacks
	//***************************************
	@Override	
	public IBinder onBind(Intent intent) {
		// Clients bind to get this service object through LocalBinder and call its methods
		// directly.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true; // call onRebind
	}
	
	@Override
	public void onCreate() {
		// initialize the cache
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		
		// assign a status listener that broadcasts status updates to anyone listening
		cache.setListener(new AudioCache.StatusListener() {
			@Override
			public void onStatusChanged(final String path, CacheItem.CacheState status) {
				broadcastStatusChange(path, status);
				if (listener != null) {
					listener.onStatusChanged(path, status);
				}
			}
		});
		

		// listen for completion of a file download
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordenor.umbulngentiaw.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dordenor.umbulngentiaw.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dordenor.umbulngentiaw.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dordenor.umbulngentiaw.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		// listen for results of saving the cache
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordenor.umbulngentiaw.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dordenor.umbulngentiaw.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dordenor.umbulngentiaw.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Registering the saver receiver starts with no save in flight, so results from an
				// earlier instance are ignored.
				saving = false;
				savingFilename = "";
			}
		}
		
		// listen for results of loading the cache
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordenor.umbulngentiaw.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dordenor.umbulngentiaw.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dordenor.umbulngentiaw.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 (TIRAMISU) a receiver's export state must be given; RECEIVER_NOT_EXPORTED
		// keeps broadcasts from other apps away from these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM, and any action not listed, do nothing; the other actions pass their
		// extras to the matching method.
		String action = intent.getAction();
		if (action.equals("com.dordenor.umbulngentiaw.AudioCache.action.START") == true) {
			// nothing to do
		} else if (action.equals("com.dordenor.umbulngentiaw.AudioCache.action.SAVE_CACHE") == true) {
			String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
			if (filename != null && filename.length() > 0) {
				saveCache(filename);
			} else {
				// With no filename extra, the fixed default cache file name is used; the load
				// branch below does the same.
				saveCache("com.dordenor.umbulngentiaw_cache.dat");
			}
		} else if (action.equals("com.dordenor.umbulngentiaw.AudioCache.action.LOAD_CACHE") == true) {
			String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
			if (filename != null && filename.length() > 0) {
				loadCache(filename);
			} else {
				loadCache("com.dordenor.umbulngentiaw_cache.dat");
			}
		} else if (action.equals("com.dordenor.umbulngentiaw.AudioCache.action.SET_ITEM") == true) {
			// not handled
		} else if (action.equals("com.dordenor.umbulngentiaw.AudioCache.action.DOWNLOAD") == true) {
			String fromUri = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dordenor.umbulngentiaw.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", false);
			downloadAudio(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.dordenor.umbulngentiaw.AudioCache.action.DELETE") == true) {
			String fromUri = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI");
			deleteAudio(fromUri);
		}
		
		// START_NOT_STICKY: if the process is killed, the service is not restarted unless new
		// commands are waiting.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		
		// clean up receivers
		if (downloaderReceiver != null) {
			// Receivers are unregistered first, so no save or load result can arrive while the
			// service shuts down.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFilename before the saveCache call below means an unfinished save of
			// the same file cannot block this final save.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// save the cache before shutting down
		saveCache(loadedFilename);
		
		// clean up remaining resources
		if (cache != null) {
			// Removes the listener, so later changes to the old map no longer broadcast through
			// this service or reach the external listener.
			cache.setListener(null);
		}
		cache = null;
	}
	
	
	/**
	 * Generic error broadcast whose FILE extra is empty; used when no message is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dordenor.umbulngentiaw.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dordenor.umbulngentiaw.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum constant name, for example "READY", not as an ordinal.
	 */
	final void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dordenor.umbulngentiaw.extra.STATUS", status.name());
		intent.putExtra("com.dordenor.umbulngentiaw.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI", fromUri);
		intent.putExtra("com.dordenor.umbulngentiaw.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	
	//***************************************
	// Receivers
	//***************************************
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turns FileDownloader broadcasts into status changes and AudioCache broadcasts; an
			// empty uri, or one not in the map, is ignored. DOWNLOADING is tested in its own if,
			// but the actions exclude each other, so only one branch runs per broadcast.
			String action = intent.getAction();
			
			// FileDownloader.DOWNLOADING
			if ("com.dordenor.umbulngentiaw.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.dordenor.umbulngentiaw.extra.TO_PATH", toPath);
					sendBroadcast(broadcast);
				}
			}
			
			// FileDownloader.DOWNLOADED
			if ("com.dordenor.umbulngentiaw.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.TO_PATH");
					// The item is marked persistent before the status changes, so the flag is
					// already set when DOWNLOADED is reported.
					cache.setPersistent(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.dordenor.umbulngentiaw.extra.TO_PATH", toPath);
					broadcast.putExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcast);
				}
			} else if ("com.dordenor.umbulngentiaw.FileDownloader.broadcast.CANCELLED".equals(action)) {
			// FileDownloader.CANCELLED
				String fromUri = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.dordenor.umbulngentiaw.FileDownloader.broadcast.ERROR".equals(action)) {
			// FileDownloader.ERROR
				String fromUri = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// In this broadcast the downloader's error message is put in the FILE
						// extra.
						broadcast.putExtra("com.dordenor.umbulngentiaw.extra.FILE", message);
						sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results for any filename other than savingFilename are dropped as stale. Each
			// outcome (SAVED, CANCELLED, ERROR) sends its own broadcast, clears the save state,
			// then starts any pending load.
			String action = intent.getAction();
			
			// AudioCacheSaver.SAVED
			if ("com.dordenor.umbulngentiaw.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
				if (filename == null || filename.equals(savingFilename) == false) return;
				Intent broadcast = new Intent();
				broadcast.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dordenor.umbulngentiaw.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				saving = false;
				savingFilename = "";
				
				// saving was cleared just above, so loadCache starts the load instead of deferring
				// it again as pending.
				if (pendingFilename != null && pendingFilename.length() > 0) {
					// start the pending load
					loadCache(pendingFilename);
					pendingFilename = "";
				}
				
			// AudioCacheSaver.CANCELLED
			} else if ("com.dordenor.umbulngentiaw.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
				if (filename == null || filename.equals(savingFilename) == false) return;
				broadcastCancelled(filename);
				saving = false;
				savingFilename = "";
				
				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadCache(pendingFilename);
					pendingFilename = "";
				}
				
			// AudioCacheSaver.ERROR
			} else if ("com.dordenor.umbulngentiaw.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
				if (filename == null || filename.equals(savingFilename) == false) return;
				broadcastError();
				saving = false;
				savingFilename = "";
				
				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a result for loadingFilename counts. LOADED replaces the whole map with the one
			// sent by the loader and records loadedFilename so that onDestroy saves back to it;
			// CANCELLED and ERROR only broadcast and clear the load state.
			String action = intent.getAction();
			
			// AudioCacheLoader.LOADED
			if ("com.dordenor.umbulngentiaw.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
				if (filename == null || filename.equals(loadingFilename) == false) return;
				loadedFilename = filename;
				// The loaded map replaces the old one completely; items held only in the old map
				// are lost.
				cache = (AudioCacheMap) intent.getParcelableExtra("com.dordenor.umbulngentiaw.extra.AUDIO_CACHE");
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
				
				// listen for the cache to change
				cache.setListener(new AudioCache.StatusListener() {
					@Override
					public void onStatusChanged(final String path, CacheItem.CacheState status) {
						broadcastStatusChange(path, status);
						if (listener != null) {
							listener.onStatusChanged(path, status);
						}
					}
				});
				// declare that the cache has been loaded
				Intent broadcast = new Intent();
				broadcast.setAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dordenor.umbulngentiaw.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// The load state is cleared only after LOADED is broadcast; a load of the same
				// file asked for before this point is ignored.
				loading = false;
				loadingFilename = ""; 
			} else if ("com.dordenor.umbulngentiaw.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
				if (filename == null || filename.equals(loadingFilename) == false) return;
				// declare that the load was cancelled
				broadcastCancelled(filename);
				loading = false;
				loadingFilename = "";
			} else if ("com.dordenor.umbulngentiaw.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FILENAME");
				if (filename == null || filename.equals(loadingFilename) == false) return;
				// declare that an error occurred
				broadcastError();
				loading = false;
				loadingFilename = "";
			}
		}
	}
}
