/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. The
 * intent's action string picks the job, and each outcome goes out as a broadcast intent. Every
 * stage change goes through setStatus, which keeps the status in a field and also writes its name
 * to a private preferences file. That lets the static readStatus, isLoading, isExpanding and
 * isSaving helpers query progress from any context without the service instance. The loaded or
 * expanded playlist lives in a static field that later expand and save requests read, so those
 * requests rely on an earlier load or setCurrentPlaylist. Cancel requests are intercepted in
 * onStartCommand on the main thread, which sets a flag and cancels the reader or builder held in
 * fields.
 */
package com.dordenor.umbulngentiaw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio198339_PlaylistManager extends IntentService {
    /**
     * The same file name and MODE_PRIVATE are used by setStatus for writing and readStatus for
     * reading, so the two must stay in step.
     */
    private static final String PREF_FILE_NAME = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Requested jobs, compared against the incoming intent's action in onHandleIntent and
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent with CATEGORY_DEFAULT so receivers must filter on that category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys, read from request intents and written into result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.dordenor.umbulngentiaw.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dordenor.umbulngentiaw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dordenor.umbulngentiaw.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dordenor.umbulngentiaw.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dordenor.umbulngentiaw.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dordenor.umbulngentiaw.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dordenor.umbulngentiaw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dordenor.umbulngentiaw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dordenor.umbulngentiaw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms is 24 hours, the maximum file age used when a load request carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISEC = 86400000L;

    /**
     * Returns UNKNOWN when the preferences are unavailable or no status has been written yet.
     * Otherwise the stored enum name is mapped back, so a stored "FRESH" yields
     * PlaylistStatus.FRESH.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The mode must match the one used in setStatus.
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS_KEY)) {
            String statusName = settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading, because an expand builds a new playlist from resources.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand may be followed by a save of the result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so the playlist outlives each service instance for as long as the process lives, and
     * stays reachable through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and these fields are how the two sides signal cancellation.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name labels the worker thread. The initial UNKNOWN stays in memory only and is not
     * written to preferences.
     */
    public Audio198339_PlaylistManager() {
        super("Audio198339_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running, the file object is left alone so the write can finish.
        // Otherwise a pending or in-progress reader is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING || this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.IN_PROGRESS)) {
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        // A running builder is cancelled whatever the status is.
        if (this.expander != null && (this.expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING || this.expander.state == Playlist.PlaylistBuilder.BuilderState.IN_PROGRESS)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Jobs arrive here one at a time, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so observers see it while the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
                // A null or empty filename fails at once. A null filename leaves the error
                // broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, so the
                    // branches below only broadcast.
                    Playlist playlist = this.loadPlaylist(filename, maxFileAge);
                    // Besides the flag, the reader and builder are checked, because either can be
                    // cancelled directly by onStartCommand or onDestroy. The builder may be left
                    // over from an earlier expand in this same instance.
                    if (!cancelled && ((this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist replaces the shared one before receivers are
                                // told.
                                currentPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(result);
                            }
                        } else {
                            // The status extra tells receivers why the load failed, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, this.status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is read once, so the whole expand works on one base even if
                // the static field changes.
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // Missing resource ids default to 0.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the extra is true and the filename is not empty. A
                    // null filename still gets through here, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this job started stops it before any resources are
                    // read.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else {
                        if (basePlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // Kept in a field, not a local, so onStartCommand and onDestroy
                                // can cancel it mid-build.
                                this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                                if (this.expander != null) {
                                    // The four arrays are passed to addTracks together as parallel
                                    // track data.
                                    final String[] files = resources.getStringArray(filesArrayResId);
                                    final String[] titles = resources.getStringArray(titlesArrayResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                    // Carry the base playlist's settings over to the builder
                                    final Playlist.PlaylistBuilder builder = this.expander;
                                    // The expanded playlist inherits every setting of the base
                                    // playlist. Only its tracks come from resources.
                                    builder.description = basePlaylist.description;
                                    builder.language = basePlaylist.language;
                                    builder.category = basePlaylist.category;
                                    builder.options = basePlaylist.options;
                                    builder.key = basePlaylist.key;
                                    builder.className = basePlaylist.className;
                                    builder.type = basePlaylist.type;
                                    builder.shuffleMode = basePlaylist.shuffleMode;
                                    builder.repeatMode = basePlaylist.repeatMode;
                                    expandedPlaylist = builder
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during build wins over any result it returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(result);
                            }
                            // savePlaylist moves the status through SAVING to SAVED or
                            // ERROR_SAVING, so after expand-and-save the final status reflects the
                            // save, not EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no loaded playlist, there is nothing to expand.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set before validation so observers see SAVING. savePlaylist
                // reports any missing playlist or filename.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null whenever no usable playlist results: stale, missing, unreadable, failed or
     * cancelled. The status records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist result = null;
        // A fresh reader per load, stored in the field so a cancel can mark it CANCELLED while
        // read runs.
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before reading, so the read's duration does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                this.playlistFile.read(this, filename);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    // Example: with now = 100,000,000, timestamp = 10,000,000 and the default
                    // limit, the age 90,000,000 exceeds 86,400,000, so the status is STALE. A
                    // negative age, from a timestamp in the future, is also treated as stale.
                    final long fileAge = now - this.playlistFile.timestamp;
                    // A non-positive maximum age disables the staleness check
                    if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(this.playlistFile, this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass. A missing file is reported
                // as NOT_FOUND rather than as a read error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist to an app-private file, setting SAVED and broadcasting on success, or
     * ERROR_SAVING and an error broadcast on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces any reader in the field. While the status is SAVING, onDestroy will
            // not mark it cancelled.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (this.playlistFile != null) {
                    final Playlist.PlaylistFile plf = this.playlistFile;
                    plf.state = Playlist.PlaylistFile.PlaylistFileState.IN_PROGRESS;
                    DataOutputStream dos = null;
                    try {
                        // openFileOutput with MODE_PRIVATE creates or overwrites the named file in
                        // the app's private files directory.
                        dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                        plf.write(dos);
                        plf.state = Playlist.PlaylistFile.PlaylistFileState.COMPLETED;
                    } catch (IOException ioe) {
                        // The state is marked before rethrowing, so the outer catch reports
                        // ERROR_SAVING.
                        plf.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                        throw ioe;
                    } finally {
                        if (dos != null) {
                            // The nested finally makes close run even if flush throws. Either
                            // exception reaches the outer catch.
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }

                    // Reached only when write, flush and close all succeed.
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(result);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so any job this instance handles afterwards sees itself
                // as cancelled.
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels whatever is still
                // pending.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences settings = this.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is included, so callers set the specific error status before calling
        // this.
        result.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(result);
    }
}
