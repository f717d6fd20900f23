package com.dordenor.umbulngentiaw;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the tracks of a playlist with MediaPlayer: assets (the
 * playlist's folder + "/" + uri), local files and remote URLs. Clients bind it with the START action
 * and drive it with the actions of getPlayAction() and the like; it reports through broadcasts in
 * Intent.CATEGORY_DEFAULT (state, position, now-playing text, track change, error).
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	/**
	 * Player states, sent by name in the STATE extra.
	 */
	public enum PlaybackState {
		Stopped,
		/** A track is being opened and prepared. */
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_PREFIX = "com.dordenor.umbulngentiaw.audio.action.";
	private static final String BROADCAST_PREFIX = "com.dordenor.umbulngentiaw.broadcast.";
	private static final String EXTRA_PREFIX = "com.dordenor.umbulngentiaw.extra.";

	/**
	 * Position in milliseconds at which the next prepared track starts; used once, then 0.
	 */
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	/** The track loaded into the player, or null. */
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	/** Whether a track that finishes preparing starts playing; a PLAY request sets it. */
	private boolean playOnPrepare;
	private int playerType;
	/** The cache whose downloaded copies of remote tracks play in their place; the screen sets it. */
	public AudioCacheService cache;
	/** Whether the current track plays from its downloaded copy. */
	private volatile boolean fromCache;

	//***************************************
	// Actions handled by onStartCommand
	//***************************************
	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	//***************************************
	// Accessors used by the bound clients
	//***************************************
	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPlayOnPrepare(boolean playOnPrepare) {
		this.playOnPrepare = playOnPrepare;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isLoading() {
		return state == PlaybackState.Preparing;
	}

	/**
	 * @return true if the current track is read from a remote URL rather than its downloaded copy
	 */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		return item != null && item.isRemote() && ! fromCache;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * @return title of the current track, or "" without one
	 */
	public String getTrackTitle() {
		AudioItem item = currentItem;
		return (item != null && item.title != null) ? item.title : "";
	}

	/**
	 * @return playback position in milliseconds, or -1 while no track is prepared
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return duration of the track in milliseconds, or -1 while no track is prepared or for a
	 *         stream without one
	 */
	public int getDuration() {
		int duration = isPrepared() ? player.getDuration() : -1;
		return (duration > 0) ? duration : -1;
	}

	/**
	 * Moves the prepared track to the given position and reports it.
	 */
	public void seekTo(int milliseconds) {
		if (isPrepared()) {
			player.seekTo(milliseconds);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", milliseconds);
			sendBroadcast(intent);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	//***************************************
	// Android system callbacks
	//***************************************
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (intent != null) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		}
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			// A track still preparing stays paused once prepared.
			playOnPrepare = false;
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	//***************************************
	// MediaPlayer callbacks
	//***************************************
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (startIndex > 0) {
			mp.seekTo(startIndex);
		}
		startIndex = 0;
		if (playOnPrepare) {
			mp.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * At a track's end the playlist picks the next track by its repeat and shuffle modes; with none
	 * left the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist != null) {
			playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(what + "/" + extra);
		return true;
	}

	//***************************************
	// Playback
	//***************************************
	/**
	 * Plays the track at index, or the playlist's current track for an invalid index. A paused
	 * track resumes; a track already playing or preparing goes on.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (! playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playOnPrepare = true;
		if (player != null && state != PlaybackState.Stopped
				&& AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	/**
	 * Opens and prepares the playlist's current track, which plays once prepared; stops when there
	 * is none.
	 */
	private void playCurrent() {
		int index = playlist.getCurrentIndex();
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		releasePlayer();
		playOnPrepare = true;
		currentItem = item;
		sendBroadcast(broadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
		sendBroadcast(text);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		String cached = (cache != null && item.isRemote()) ? cache.getFilePath(item.uri) : "";
		fromCache = cached.length() > 0 && new File(cached).exists();
		try {
			if (item.isAsset()) {
				String path = item.uri;
				if (playlist.folder != null && playlist.folder.length() > 0) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				// A remote URL, its downloaded copy or a local file path.
				player.setDataSource(fromCache ? cached : item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		playOnPrepare = false;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Drops the track that failed, and reports the failure with its title.
	 */
	private void fail(String reason) {
		String title = getTrackTitle();
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
		sendBroadcast(intent);
		Log.w("AudioService", "cannot play " + title + ": " + reason);
	}

	private boolean isPrepared() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
