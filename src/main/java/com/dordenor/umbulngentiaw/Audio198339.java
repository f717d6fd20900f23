package com.dordenor.umbulngentiaw;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This Activity lists audio tracks, allows the user to select a track and
 * plays it using AudioService.
 *
 * Tracks may be in local files (in assets or on disk) or remotely accessed
 * via URL.
 */
public class Audio198339
        extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.TrackClickListener,
            PlaylistAdapter.ContextMenuListener
        {
    /**
     * Seeds the five menu flags below. Nothing in this class assigns it or those flags again, so
     * every ringtone, notification, alarm and share entry starts enabled and stays enabled for the
     * life of the activity.
     */
    private static boolean sDefaultEnabled = true;        // initial default

    /*
     * Helper class to check if the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker
        parentChecker
            = new AndromoActivity.ParentChecker();

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop. progressUpdater and
     * the POSITION_CHANGED handler skip their seek bar work while it is null.
     */
    private SeekBar
        seekBar;

    /**
     * Found lazily by setTrackTitle. onStop and playTrackAt set it back to null, and updateSeekBar
     * treats null as a cue to copy the service's track title into the view.
     */
    private TextView
        trackTitleView;

    /**
     * The adapter is attached later, on the first refreshPlaylistView call, so code that reads
     * getAdapter() checks the result for null.
     */
    protected RecyclerView
        recyclerView;

    /**
     * Used to restore the scroll position in refreshPlaylistView and to read it in
     * savePlaybackState, both through the "listIndex" preference.
     */
    protected LinearLayoutManager
        layoutManager;

    /**
     * Found lazily by setCurrentTimeText. The blink timer toggles this view's visibility, and
     * stopBlink does nothing while the field is still null.
     */
    private TextView
        currentTimeView;
    /**
     * Found lazily by setTotalTimeText the first time a duration is shown.
     */
    private TextView
        totalTimeView;
    /**
     * updatePlayPauseButtons keeps exactly one of playButton and pauseButton visible, and both
     * route their clicks to onClick.
     */
    private ImageButton
        playButton;
    /**
     * Shown in place of playButton only while the service is playing this activity's playlist.
     */
    private ImageButton
        pauseButton;

    /*
     * The index of this activity in the activity_000_classes array.
     */
    int
        activityIndex
            = -1;

    /*
     * Whether the ringtone context-menu item is shown.
     */
    private boolean
        ringtoneMenuEnabled
            = sDefaultEnabled;

    /**
     * Controls both whether the group 2 context item is added and whether its handler acts on it.
     */
    private boolean
        notificationMenuEnabled
            = sDefaultEnabled;

    /**
     * Controls the group 3 context item and its handler, just as the ringtone flag does for group
     * 1.
     */
    private boolean
        alarmMenuEnabled
            = sDefaultEnabled;

    /*
     * Whether the "share track" context-menu item is shown.
     */
    private boolean
        shareTrackEnabled
            = sDefaultEnabled;

    /*
     * Whether the "share" options-menu item is shown.
     */
    private boolean
        shareMenuEnabled
            = sDefaultEnabled;


    /**
     * Set true when the cache service connects and false on unbinding or disconnection. onStart
     * binds again only while it is false.
     */
    private boolean
        cacheBound;

    /**
     * Becomes true only inside onServiceConnected. onStop unbinds only when it is true, and
     * playTrackAt binds again when it is false.
     */
    private boolean
        serviceConnected
            = false;

    /**
     * Set before bindService so a second onStart does not bind again while a connection is still
     * pending. onStop clears it together with serviceConnected.
     */
    private boolean
        serviceBinding
            = false;

    /*
     * Reference to the service that performs our audio playback.
     */
    private AudioService
        audioService;

    /*
     * Connection to the audio playback service.
     */
    private ServiceConnection
        audioConnection
            = new ServiceConnection()
            {
                // Runs on the main thread once the binding completes. The service and cache
                // references must be stored first, because updateSeekBar and the playlist
                // reconciliation below both read audioService.
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service)
                    {
                    // The binder must be a LocalBinder whose serviceRef yields an AudioService;
                    // any other binder makes this cast fail.
                    audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
                    // Downloaded copies of remote tracks play from the cache.
                    audioService.cache = cacheService;
                    serviceConnected = true;
                    // Runs now that the service is known, so the seek bar, times and play/pause
                    // buttons reflect a track that was already playing before this connection.
                    updateSeekBar();

                    // A service that was paused while the activity was away brings the blinking
                    // elapsed time back.
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                        {
                        startBlink();
                        }

                    /*
                     * Get the playlist held by the service.  If the service
                     * has no playlist, give it ours.
                     */
                    if (playlist != null && audioService != null)
                        {
                        // Decides which of the two playlists wins. An empty service takes this
                        // activity's list. A service list that matches this one is adopted
                        // instead, so the activity and the service share a single object.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty or missing service playlist is replaced with ours, starting
                        // from index 0, with play-on-prepare false as getPlayOnPrepareDefault
                        // returns.
                        if (servicePlaylist == null || servicePlaylist.size() == 0)
                            {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setPlayOnPrepare(getPlayOnPrepareDefault());
                            }
                        else if (playlist.matches(servicePlaylist))
                            {
                            /*
                             * The service is playing our playlist, so use
                             * its instance.
                             */
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayOnPrepare(getPlayOnPrepareDefault());
                            // The adapter is pointed at the service's instance so the row
                            // indicators read the same object that the service advances.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                            }

                        // A play request that arrived before the service was available starts
                        // track 0 here. The flag is cleared so the request runs only once.
                        if (pendingPlay)
                            {
                            playTrackAt(0);
                            pendingPlay = false;
                            }
                        }

                    /*
                     * The shuffle and repeat modes may have changed while
                     * the app was not in focus.
                     */
                    restoreModes();
                    }

                // Only clears the flag. audioService keeps its last reference until onDestroy, and
                // serviceBinding is left as it is.
                @Override
                public void onServiceDisconnected(ComponentName name)
                    {
                    serviceConnected = false;
                    }
            };

    /*
     * Connection to the audio cache service.
     */
    private ServiceConnection
        cacheConnection
            = new ServiceConnection()
            {
                // Points the shared cache service at this activity's cache file
                // "Audio198339_cache.dat". If another file is loaded, that file is saved and ours
                // is recorded as pending. If ours is already loaded, nothing is pending. If
                // nothing is loaded, ours is loaded directly.
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service)
                    {
                    // Same LocalBinder pattern as the audio connection; the binder must come from
                    // AudioCacheService.
                    cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
                    cacheBound = true;
                    AudioCacheService cache = cacheService;
                    String cacheFile = "Audio198339_cache.dat";
                    if (cacheFile.length() > 0)
                        {
                        // A non-empty loadedFilename means some cache is already in memory in the
                        // shared service, possibly one belonging to another activity.
                        if (cache.loadedFilename != null && cache.loadedFilename.length() != 0)
                            {
                            /*
                             * Save the cache currently in use before
                             * switching to ours.
                             */
                            if (! cacheFile.equals(cache.loadedFilename))
                                {
                                // Our file name is recorded as pending before the loaded cache is
                                // saved under its own name.
                                cache.pendingFilename = cacheFile;
                                cache.saveCache(cache.loadedFilename);
                                }
                            else
                                {
                                // The loaded cache is already ours, so any pending file name is
                                // cleared.
                                cache.pendingFilename = "";
                                }
                            }
                        else
                            {
                            // Nothing is loaded yet, so our file is read straight away.
                            cache.loadCache(cacheFile);
                            }
                        }
                    // Covers the case where the audio service connected first. In the opposite
                    // order, the audio onServiceConnected copies cacheService itself, so both
                    // orders end with the player holding the cache.
                    if (audioService != null)
                        audioService.cache = cacheService;
                    // Now that cache entries exist, rows are checked against the files on disk and
                    // the player's state.
                    startCacheStatusTask();
                    }

                // Clears cacheBound so the next onStart binds again; cacheService itself keeps its
                // last reference.
                @Override
                public void onServiceDisconnected(ComponentName name)
                    {
                    cacheBound = false;
                    cacheClient = null;
                    }
            };

    private CacheClient
        cacheClient;

    /**
     * Holds the visibility that the next blink tick will apply. Each tick applies it and then
     * inverts it.
     */
    private boolean
        blinkVisible
            = false;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it from task callbacks run on the UI thread.
     */
    private final Handler
        handler
            = new Handler();

    /*
     * Blink timer that affects the elapsed time view while the
     * player is paused.
     */
    private BlinkTimer
        blinker
            = new BlinkTimer(new Runnable()
        {
        // One blink step: applies the visibility held in blinkVisible to the elapsed time view,
        // then inverts the flag. Example: false hides the time and leaves true for the next tick.
        @Override
        public void run()
            {
            // Before the elapsed time view is found, the tick changes nothing and the flag is not
            // flipped.
            if (currentTimeView != null)
                {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = (! blinkVisible);
                }
            }
        });

    /**
     * Created and registered in onStart and unregistered and set to null in onStop. The null check
     * in onStart prevents a second registration.
     */
    private AudioServiceReceiver
        serviceReceiver;

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; its handler takes no action
     * on either.
     */
    private SetRingtoneReceiver
        ringtoneReceiver;

    /**
     * Receives DOWNLOADED, ALREADY_IN_CACHE and LOADED broadcasts from the cache service between
     * onStart and onStop.
     */
    private AudioCacheServiceReceiver
        cacheReceiver;

    /**
     * Receives the five playlist manager broadcasts between onStart and onStop, so results that
     * arrive while the activity is stopped are not seen here.
     */
    private PlaylistManagerReceiver
        playlistReceiver;

    /*
     * Pending permission request (1 ringtone, 2 notification, 3 alarm)
     * and the index of the track it applies to.
     */
    private int
        pendingRingtoneType
            = -1;

    /**
     * Together with pendingRingtoneType, holds a tone request across the trip to the settings
     * screen or a permission prompt. -1 in both means no request. Every outcome, whether granted,
     * refused or cancelled, resets them.
     */
    private int
        pendingTrackIndex
            = -1;

    /*
     * Default player type from the podcast preferences.
     */
    private PlayerType
        playerType
            = PlayerType.STREAM;

    /**
     * A single Toast is created on first use and reused, with its text replaced for each message.
     */
    private Toast
        toast
            = null;

    /*
     * Audio playlist.
     */
    private Playlist
        playlist;

    /*
     * Task to check cache status for audio tracks in the playlist.
     */
    private CacheStatusTask
        cacheStatusTask;

    /*
     * Value indicating whether we need to start playing when a
     * connection to the audio service becomes available.
     */
    private boolean
        pendingPlay;

    /*
     * Cache service bound and ready for our use.
     */
    private AudioCacheService
        cacheService;

    /*
     * Refresh action item that shows the progress animation.
     */
    private MenuItem
        refreshMenuItem;

    /*
     * Indicator that the activity instance is being retained
     * across a configuration change.
     */
    private boolean
        retainingInstance;

    /*
     * Indicator that we should start the progress indicator when the
     * system gives us a handle to the refresh menu action.
     */
    private boolean
        progressPending;

    /*
     * Indicator that the action bar should have a Refresh item.
     */
    private boolean
        needRefreshAction;

    /*
     * Indicator that the playlist can be dynamically expanded by the
     * playlist manager.
     */
    private boolean
        playlistExpandable;

    // ------------------------------------------------------------------------
    // | The following members are used to display the track info dialog. |
    // ------------------------------------------------------------------------
    /**
     * ID of the track info dialog.
     */
    static final int
        TRACK_INFO_DIALOG_ID
            = 2;

    /**
     * Identifies the indeterminate dialog shown while track info is fetched. onPrepareDialog
     * starts the fetch when this id is shown.
     */
    private static final int
        PROGRESS_DIALOG_ID
            = 3;

    /**
     * Request code for the write settings screen, matched in onActivityResult. It differs from the
     * codes 1 to 3 that carry the tone type in permission requests.
     */
    private static final int
        WRITE_SETTINGS_REQUEST_CODE
            = 50;

    /*
     * This view is displayed by the track info dialog.
     */
    private View
        trackInfoView;

    /**
     * Filled by populateTrackInfo, written out by onSaveInstanceState and read back in onCreate,
     * then shown by onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;

    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows and is restored
     * after layout through a posted scrollTo.
     */
    int
        trackInfoScrollY;

    /*
     * Audio track for which info is currently being retrieved.
     */
    AudioItem
        pendingTrackInfoItem;

    /*
     * Task retrieving track info.
     */
    TrackInfoTask
        trackInfoTask;

    /*
     * The most recent URL that returned bad HTML for Shoutcast metadata.
     */
    volatile
    String
        lastBadHtmlUrl;

    /**
     * This value indicates that the activity is currently displaying
     * the track info dialog.
     */
    boolean
        showingTrackInfo;

    /**
     * Text currently shown in the track title view.
     */
    private String
        statusText;

    /**
     * This runnable updates the elapsed time and seek bar position with
     * the current playback position.
     */
    private Runnable
        progressUpdater
            = new Runnable()
                {
                // Updates the bar and elapsed time once, then reschedules itself 1000 ms later
                // only while the service reports isPlaying. Pausing or stopping therefore ends the
                // loop, and updateSeekBar starts it again.
                @Override
                public void run()
                    {
                    if (audioService != null)
                        {
                        if (seekBar != null)
                            {
                            // getPosition returns -1 when there is no position. In that case the
                            // elapsed time shows "0:00" instead of a formatted value.
                            int position = audioService.getPosition();
                            if (position != -1)
                                {
                                seekBar.setProgress(position);
                                setCurrentTimeText(formatTimeOf(position));
                                }
                            else
                                {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                                }
                            // Posted through the seek bar view, so the update runs on the UI
                            // thread that owns the bar.
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                };

    /*
     * Toolbar background color.
     */
    private int
        toolbarColor;

    /*
     * Color to use for player controls and for indicators that are on.
     */
    private int
        activeColor
            = 0xdfffffff;

    /*
     * Color to use for indicators that are off.
     */
    private int
        inactiveColor
            = 0xdfffffff;

    /*
     * Last device rotation.
     */
    private int
        lastRotation
            = -1;

    /**
     * Called when the activity is starting.
     *
     * @param  savedInstanceState      a Bundle containing the most recent
     *                                  data supplied to onSaveInstanceState(),
     *                                  may be null
     *
    */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        // The views looked up below depend on the content view being in place once super.onCreate
        // returns.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio198339_activity_title);

        // Replaces the stub with the music_controls layout. NO_ID makes the inflated root keep the
        // id given in that layout. If inflation returns nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
            }

        // Each control routes its clicks to onClick, where the view id selects the action.
        // Controls missing from the layout are skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            {
            playButton.setOnClickListener(this);
            }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            {
            pauseButton.setOnClickListener(this);
            }
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            {
            button.setOnClickListener(this);
            }
        button = findViewById(R.id.next);
        if (button != null)
            {
            button.setOnClickListener(this);
            }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            {
            button.setOnClickListener(this);
            }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            {
            button.setOnClickListener(this);
            }

        /*
         * Configure the playlist recycler view.  Note the
         * adapter will be set when the playlist is initialized.
         */
        recyclerView = findViewById(R.id.recycler);
        // The adapter is attached later by refreshPlaylistView, once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /*
         * Retrieve the index into activity_000_classes.
         */
        if (activityIndex == -1)
            {
            // Finds this class in activity_000_classes by full name. Example: the entry
            // "Audio198339" at index 4 matches "com.dordenor.umbulngentiaw.Audio198339" and sets
            // activityIndex to 4. With no match, it stays -1. The share fallbacks use it to name
            // the activity.
            String[] classNames
                = getResources().getStringArray(
                        com.dordenor.umbulngentiaw.R.array.activity_000_classes);
            activityIndex = -1;
            String className = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            for (int ii = 0, count = classNames.length;
                    ii < count;
                    ii++)
                {
                if (className.equals(packagePrefix + classNames[ii]))
                    {
                    activityIndex = ii;
                    break;
                    }
                }
            }

        /*
         * Extract saved state.
         */
        boolean gettingTrackInfo = false;
        // Each key read here must match the key written in onSaveInstanceState. Missing keys give
        // null, false or 0.
        if (savedInstanceState != null)
            {
            showingTrackInfo
                = savedInstanceState.getBoolean(
                        "ShowingTrackInfo");

            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtmlUrl
                = savedInstanceState.getString(
                        "LastBad7Html");

            // Remember the track for which we are retrieving info.
            pendingTrackInfoItem
                = savedInstanceState.getParcelable(
                        "GettingTrackInfo");
            // A saved item means a track info fetch was under way when the state was saved, which
            // changes the maximum playlist age passed below.
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            // Remember info fields
            trackInfoTitle
                = savedInstanceState.getString(
                        "TrackInfoTitle");
            trackInfoAlbum
                = savedInstanceState.getString(
                        "TrackInfoAlbum");
            trackInfoArtist
                = savedInstanceState.getString(
                        "TrackInfoArtist");
            trackInfoYear
                = savedInstanceState.getString(
                        "TrackInfoYear");
            trackInfoShoutcast
                = savedInstanceState.getString(
                        "TrackInfoShoutcast");
            trackInfoDescription
                = savedInstanceState.getString(
                        "TrackInfoDescription");
            trackInfoScrollY
                = savedInstanceState.getInt(
                        "TrackInfoScrollY", 0);

            statusText
                = savedInstanceState.getString("StatusText");
            // Puts back the last status line straight away, before the service reconnects and
            // sends fresh text.
            if (statusText != null)
                setTrackTitle(statusText);

            // Remembers that a progress spinner was wanted before the menu existed, so
            // onCreateOptionsMenu can show it.
            progressPending
                = savedInstanceState.getBoolean(
                        "StartProgressWhenActionReady");
            needRefreshAction
                = savedInstanceState.getBoolean(
                        "NeedRefreshAction");
            playlistExpandable
                = savedInstanceState.getBoolean(
                        "PlaylistIsExpandable");
            }

        // Cleared on every create; refreshPlaylistView and the audio connection act on it only
        // when it is true.
        pendingPlay = false;

        // While the manager is still loading from an earlier instance, no load is started. Its
        // PLAYLIST_LOADED broadcast will supply the playlist instead.
        if (! Audio198339_PlaylistManager.isLoading(this))
            {
            playlistExpandable
                = Playlist.isExpandable(this);

            if (playlistExpandable)
                {
                /*
                 * Playlist is dynamic.  Ask the playlist manager to load it.
                 */
                needRefreshAction = true;
                // Asks for a maximum age of 0 while the track info dialog is shown or its data is
                // being fetched, and 86400000 ms (24 hours) otherwise.
                long maxAgeMillisecs
                    = (showingTrackInfo || gettingTrackInfo) ? 0
                                                     : 86400000L;
                loadPlaylist(maxAgeMillisecs);
                }
            else
                {
                /*
                 * Build the playlist from the track resource arrays.
                 */
                Playlist.Builder builder
                    = new Playlist.Builder(this);
                // Uses the same key, type and className as expandPlaylist, so both ways of
                // building give lists that updatePlaylistFromService can compare field by field.
                builder.key
                    = "Audio198339/playlist_671977_656757_198339";
                builder.source
                    = Playlist.Builder.Source.ARRAYS;

                Resources res
                    = getResources();
                String[] trackFiles
                    = res.getStringArray(
                            com.dordenor.umbulngentiaw.R.array.Audio198339_track_files);
                String[] trackTitles
                    = res.getStringArray(
                            com.dordenor.umbulngentiaw.R.array.Audio198339_track_titles);
                String[] trackDescriptions
                    = res.getStringArray(
                            com.dordenor.umbulngentiaw.R.array.Audio198339_track_descriptions);
                String[] trackTypes
                    = res.getStringArray(
                            com.dordenor.umbulngentiaw.R.array.Audio198339_track_types);


                // The file, title, description and type arrays are passed in the same order in
                // which expandPlaylist passes their resource ids.
                builder.setTracks(
                        trackFiles,
                        trackTitles,
                        trackDescriptions,
                        trackTypes);

                builder.type
                        = Playlist.Type.AUTOMATIC;

                // Modes come from preferences, so a playlist that is rebuilt keeps the user's
                // shuffle and repeat choices.
                builder.shuffleMode
                    = loadShuffleMode();

                builder.repeatMode
                    = loadRepeatMode();
                builder.className
                        = this.getClass().getName();

                playlist
                    = builder.build();

                // Creates or updates the adapter and scrolls back to the saved list position.
                refreshPlaylistView();
                }
            }
            else
            {
            // Only on a fresh start are the refresh and expandable flags derived here. After a
            // recreation, they were already read from the bundle.
            if (savedInstanceState == null)
                {
                needRefreshAction
                    = playlistExpandable
                    = Playlist.isExpandable(this);
                }

            // If an expansion is running, a spinner is shown now or marked as pending until the
            // menu exists.
            if (Audio198339_PlaylistManager.isExpanding(this))
                {
                showProgressIndicator();
                }
            }

        /*
         * Volume keys control the music stream.
        */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places an ad in contentAdLayout, if the layout has one.
        AdHelper.loadAd(this,
                       findViewById(R.id.contentAdLayout));

        /*
         * Save the current rotation.
         */
        WindowManager
            wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display can be null, in which case lastRotation stays at -1.
        Display d = wm.getDefaultDisplay();
        if (d != null)
           lastRotation = d.getRotation();

        /*
         * Use the text color of the toolbar theme.
         */
        applyToolbarColors(-1);
        }

    /**
     * Fills the track info fields for the given item.
     *
     * @param  item             track associated with metadata
     *
     * @param  metadata         track metadata
    */
    private void populateTrackInfo(
            AudioItem item,
            ShoutcastMetadata metadata)
        {
        // Null metadata, or the value returned by ShoutcastMetadata.empty() (compared by
        // identity), gives the plain title with no stream section.
        if (metadata == null || metadata == ShoutcastMetadata.empty())
            {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            }
        else
            {
            // Lines are joined with the platform line separator read from the system properties.
            final String
                LINE_SEPARATOR
                    = System.getProperty("line.separator");

            String text;
            // A current song is placed under the station title after a blank line. Example:
            // "Radio" and "Tune" give "Radio", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0)
                text = item.title + LINE_SEPARATOR + LINE_SEPARATOR + metadata.getSongTitle();
            else
                text = item.title;
            trackInfoTitle = text;

            // Any nonzero status is shown as online and 0 as offline. Listener counts, peak,
            // maximum and bitrate follow, one per line, formatted by the string resources.
            text = metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            text += LINE_SEPARATOR;
            text += getString(R.string.metadata_current_listeners,
                              metadata.currentListeners, metadata.uniqueListeners);
            text += LINE_SEPARATOR;
            text += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            text += LINE_SEPARATOR;
            text += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            text += LINE_SEPARATOR;
            text += getString(R.string.metadata_bitrate,
                    metadata.bitrate);
            trackInfoShoutcast = text;
            }
        // Artist, album and year are those the task read; an empty one hides its dialog section.
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
        }

    /**
     * Shows the track info dialog for the given item.
     *
     * @param  item             track associated with metadata
     *
     * @param  metadata         track metadata
    */
    private void showTrackInfo(
            final AudioItem item,
            final ShoutcastMetadata metadata)
        {
        // Cleared before the UI is updated, so a state save after this point does not record a
        // fetch that is already over.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The callback may arrive from a task, so all view work is posted to handler and runs on
        // the main thread.
        if (handler != null)
            {
            /*
             * Update the UI on the main thread.
             */
            handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    /*
                     * Dismiss the progress dialog.
                     */
                    removeDialog(PROGRESS_DIALOG_ID);

                    /*
                     * Populate and display the Track Info dialog.
                     */
                    populateTrackInfo(item, metadata);
                    // A new dialog always opens scrolled to the top; only a recreated one restores
                    // the saved scroll.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A stream whose status page gave nothing is not fetched again.
                    if (item.type.isLiveStream() && metadata == ShoutcastMetadata.empty())
                        lastBadHtmlUrl = item.uri;
                    }
                });
            }
        }

    /*
     * Updates the shuffle indicator for the specified mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
        {
        // SEQUENTIAL and any other mode reset the plain shuffle drawable in the inactive color.
        // SHUFFLE only recolors whatever drawable is present in the active color.
        ImageButton indicator
            = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            {
            switch (mode)
                {
                case SEQUENTIAL:
                    Resources res = getResources();
                    Drawable d = res.getDrawable(R.drawable.ic_shuffle_black_24dp);

                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    res = getResources();
                    d = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Updates the shuffle indicator, persists the shuffle mode, and shuffles
     * the playlist if the shuffle mode is shuffle.
     *
     * @param  newShuffleMode   new shuffle mode
     *
     * @param  message          optional message to show in a toast
    */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message)
        {
        // The activity's playlist is shuffled first, so its new order exists before it is copied
        // into the service playlist below.
        if (playlist != null)
            {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                playlist.shuffle();
                }
            }
        // The service's playlist may be a different object from ours. Both get the mode, so the
        // next track and the UI agree.
        Playlist servicePlaylist
            = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                /*
                 * Stay in lock-step with the UI track order.
                 */
                boolean copied = false;
                if (playlist != null)
                    {
                    Playlist uiPlaylist = playlist;
                    // The UI order is copied only when the service list is empty or null, or has
                    // as many items as the UI order has entries. Example: an order of 5 against 5
                    // service items is copied, but against 7 items the service shuffles on its
                    // own.
                    if (uiPlaylist != null && uiPlaylist.order != null &&
                        (servicePlaylist.items == null ||
                         servicePlaylist.items.size() == 0 ||
                         uiPlaylist.order.size() ==
                         servicePlaylist.items.size()))
                        {
                        servicePlaylist.order
                            = new ArrayList<>(uiPlaylist.order);
                        copied = true;
                        }
                    }
                if (! copied)
                    {
                    servicePlaylist.shuffle();
                    }
                }
            }
        // The indicator and the stored preference are updated even when neither playlist exists,
        // so the choice applies to the next playlist built.
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs
            = getSharedPreferences("com.dordenor.umbulngentiaw.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                // Stored as the enum name under PLAYLIST_MODE in the
                // "com.dordenor.umbulngentiaw.AudioActivity" file. commit writes synchronously
                // before returning.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
                }
            }
        // Menu items pass null and stay silent; the indicator button passes a message and shows a
        // toast.
        if (message != null && message.length() > 0)
            {
            showToast(message);
            }
        }

    /**
     * Loads the saved shuffle mode from shared preferences.
     *
     * @return                  saved shuffle mode, or sequential
    */
    private Playlist.ShuffleMode loadShuffleMode()
        {
        Playlist.ShuffleMode value = null;

        SharedPreferences prefs
            = getSharedPreferences("com.dordenor.umbulngentiaw.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant and never returns null, so the fallbacks below run only when prefs is null.
            value
                = Playlist.ShuffleMode.valueOf(
                      prefs.getString("PLAYLIST_MODE",
                                      Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
        if (value == null)
            {
            if (playlist != null)
                {
                value = playlist.shuffleMode;
                }
            else if (audioService != null)
                {
                value = audioService.getShuffleMode();
                }
            else
                {
                value = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        return value;
        }

    /*
     * Updates the repeat indicator for the specified mode.
    */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
        {
        ImageView indicator
            = findViewById(R.id.indicator_repeat);
        if (indicator != null)
            {
            // ONE_TRACK uses the repeat-one drawable in the active color. ALL_TRACKS uses the
            // plain repeat drawable in the active color. OFF and any other value use the plain
            // drawable in the inactive color.
            switch (mode)
                {
                case OFF:
                    Resources res = getResources();
                    Drawable d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    res = getResources();
                    d = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    res = getResources();
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    res = getResources();
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Updates the repeat indicator, sets the repeat mode and persists
     * the repeat mode value.
     *
     * @param  newRepeatMode    new repeat mode
     *
     * @param  message          optional message to show in a toast
    */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
        {
        // The service gets the mode through its setter even when it holds no playlist, and the
        // activity's list gets it as a field.
        if (audioService != null)
            {
            audioService.setRepeatMode(newRepeatMode);
            }
        if (playlist != null)
            {
            playlist.repeatMode = newRepeatMode;
            }
        updateRepeatIndicator(newRepeatMode);

        /*
         * Store the preference.
         */
        SharedPreferences prefs
            = getSharedPreferences("com.dordenor.umbulngentiaw.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                // Stored as the enum name under REPEAT_MODE, in the same preferences file as the
                // shuffle mode.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
                }
            }
        if (message != null && message.length() > 0)
            {
            showToast(message);
            }
        }

    /**
     * Retrieves the repeat mode from shared preferences.
     *
     * @return  repeat mode loaded from preferences
    */
    private Playlist.RepeatMode loadRepeatMode()
        {
        Playlist.RepeatMode value = null;

        SharedPreferences prefs
            = getSharedPreferences("com.dordenor.umbulngentiaw.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            {
            // As with shuffle, valueOf either returns a constant or throws, so the fallbacks run
            // only when prefs is null.
            value
                = Playlist.RepeatMode.valueOf(
                      prefs.getString("REPEAT_MODE",
                                      Playlist.RepeatMode.OFF.name()));
            }
        if (value == null)
            {
            if (playlist != null)
                {
                value = playlist.repeatMode;
                }
            else if (audioService != null)
                {
                value = audioService.getRepeatMode();
                }
            else
                {
                value = Playlist.RepeatMode.OFF;
                }
            }
        return value;
        }

    /*
     * Updates the shuffle and repeat indicators from the saved modes.
     */
    private void restoreModes()
        {
        // Both indicators are redrawn from preferences rather than from the playlist fields, since
        // preferences are what every change writes.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
        }

    /**
     * Shows the specified toast message.
     *
     * @param  message          message to show
    */
    private void showToast(String message)
        {
        if (message != null && message.length() > 0)
            {
            // Empty and null messages are ignored.
            if (toast == null)
                {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    /**
     * Sets the specified track title in the layout.
     *
     * @param  text             track title
    */
    private void setTrackTitle(String text)
        {
        // statusText is kept even when the view cannot be found, so onSaveInstanceState and the
        // stop handling still see the last text set.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView
                = findViewById(R.id.track_title);
        if (trackTitleView != null)
            {
            trackTitleView.setText(text);
            }
        }

    /**
     * Sets the color of toolbar controls to the specified value.
     *
     * @param  textColor        new color for toolbar text, or -1 to use
     *                          the toolbar theme's color
    */
    private void applyToolbarColors(int textColor)
        {
        // -1 means the color comes from the toolbar theme. Without a toolbar_theme attribute,
        // activeColor keeps its previous value, which starts as 0xdfffffff.
        if (textColor == -1)
            {
            int toolbarTheme
                = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                {
                activeColor
                    = ThemeUtil.getTextColor(ThemeUtil.getThemedContext(this, toolbarTheme));
                }
            }
        else
            {
            activeColor = textColor;
            }

        /*
         * Compute a color for indicators that are off.
         */
        inactiveColor = activeColor;
        // The inactive color equals the active one unless a toolbar theme exists, in which case it
        // is derived from activeColor with getDisabledColor.
        int toolbarTheme
            = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            {
            inactiveColor
                = ThemeUtil.getDisabledColor(ThemeUtil.getThemedContext(this, toolbarTheme), activeColor);
            }

        /*
         * Color elements using the active text color.
         */
        ImageView playButton
            = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton
            = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView
            = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView currentTimeView
            = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevView
            = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView
            = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Both mode indicators start out inactive here. restoreModes and the update*Indicator
        // methods recolor them when the mode is on.
        ImageView shuffleView
            = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView
            = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView
            = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
        }

    /**
     * The playlist manager sends broadcasts for each of its actions.
    */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
        {
        /**
         * Replaces the playlist field with the manager's current playlist when it is loaded or
         * expanded, starts an expansion when nothing could be loaded, and hides the spinner after
         * an expansion or an expansion error.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            boolean setTracks = false;
            String action = intent.getAction();
            if ("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
                {
                // Computed before playlist is replaced, so the service's list is compared with the
                // old one. If the service had no list or was on ours, it will receive the new one.
                setTracks
                    = (audioService != null) && (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().matches(playlist));

                /*
                 * Load the current playlist from the manager.
                 */
                Playlist.RepeatMode repeatMode
                    = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode
                    = loadShuffleMode();
                // The manager hands over its playlist through a static getter; null leaves the
                // current list in place.
                Playlist p
                    = Audio198339_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                    {
                    playlist
                        = p;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode
                        = repeatMode;
                    playlist.shuffleMode
                        = shuffleMode;

                    // Keeps the track the service is playing as the current track of the new list
                    // before the view is redrawn.
                    updatePlaylistFromService(playlist);
                    refreshPlaylistView();
                    restoreModes();

                    // Only a loaded list is saved from here. An expansion was already started with
                    // SAVE_AFTER_EXPANDING set.
                    savePlaylist();

                    /* If the service playlist matches our playlist or is
                     * empty, replace the service playlist.
                    */
                    if (setTracks)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }
                    // Refreshes the seek bar and restarts the blink when the service is paused on
                    // what is now our list.
                    updateSeekBar();
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Paused)
                        {
                        startBlink();
                        }
                    }
                }
            else if ("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
                {
                // Nothing could be loaded, so a new list is expanded from the resource arrays and
                // the answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                }
            else if ("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
                {
                setTracks
                    = (audioService != null) && (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().matches(playlist));

                /*
                 * Load the current playlist from the manager.
                 */
                Playlist.RepeatMode repeatMode
                    = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode
                    = loadShuffleMode();
                Playlist p
                    = Audio198339_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                    {
                    playlist
                        = p;
                    playlist.repeatMode
                        = repeatMode;
                    playlist.shuffleMode
                        = shuffleMode;

                    updatePlaylistFromService(playlist);
                    refreshPlaylistView();
                    restoreModes();

                    /* If the service playlist matches our playlist or is
                     * empty, replace the service playlist.
                    */
                    if (setTracks)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }
                    }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgressIndicator();
                }
            else if ("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
                {
                }
            else if ("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.ERROR"
                    .equals(action))
                {
                // valueOf throws for a status that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the UI.
                String status
                    = intent.getStringExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.STATUS");
                if (status != null)
                    {
                    switch (PlaylistStatus.valueOf(status))
                        {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                            }
                        }
                }
            }
        } // end PlaylistManagerReceiver

    /**
     * The set ringtone service sends broadcasts for each of its actions.
    */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
        {
        /**
         * Matches both ringtone broadcasts and takes no action on either.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_SET"
                            .equals(action))
                {
                }
            else if ("com.dordenor.umbulngentiaw.SetRingtoneService.ERROR"
                            .equals(action))
                {
                }
            }
        } // end SetRingtoneReceiver

    /**
     * Receiver for the cache service broadcasts.
    */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
        {
        /**
         * LOADED re-runs the cache status check. Any of the three cache broadcasts that carries
         * AUTOPLAY true then plays the playlist track whose URI equals FROM_URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            if ("com.dordenor.umbulngentiaw.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheStatusTask();
            // A finished or already cached "download and play" plays the downloaded track.
            if (intent.getBooleanExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", false) && playlist != null)
                {
                // The loop plays each match in turn, so if a URI appears at positions 2 and 5,
                // playback ends up at 5.
                String uri = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.FROM_URI");
                for (int ii = 0; ii < playlist.size(); ii++)
                    if (uri != null && uri.equals(playlist.getItemUri(ii)))
                        playTrackAt(ii);
                }
            }
        } // end AudioCacheServiceReceiver

    /**
     * The audio service sends broadcasts for each of its actions.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
        {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another screen's player cannot drive these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
                {
                if ("com.dordenor.umbulngentiaw.broadcast.STATE_CHANGED".equals(action))
                    {
                    // A state change can move a row between playing, paused and stopped, so cache
                    // statuses are rechecked each time.
                    startCacheStatusTask();
                    String state
                        = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.STATE");
                    // The player type is read and its value is discarded.
                    intent.getIntExtra("com.dordenor.umbulngentiaw.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState
                        = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState)
                        {
                        // Playing refreshes the seek bar and starts progressUpdater, shows pause
                        // and stops the blink. Paused shows play and blinks the elapsed time.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        // Stopped resets the bar to 0:00 and clears the title, unless the title is
                        // the no-track text.
                        case Stopped:
                            resetProgressDisplay();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null &&
                                (! statusText.equals(getString(R.string.no_track))))
                                {
                                setTrackTitle("");
                                }
                            break;
                        // Preparing shows the new track's title and the pause button, and resets
                        // the bar to zero before the duration is known.
                        case Preparing:
                            if (audioService != null)
                                {
                                setTrackTitle(audioService.getTrackTitle());
                                }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                        }

                    /*
                     * Update the track indicators.
                     */
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                else if ("com.dordenor.umbulngentiaw.broadcast.POSITION_CHANGED".equals(action))
                    {
                    if (seekBar != null)
                        {
                        // A jump reported by the service moves the bar and elapsed time at once,
                        // without waiting for the next progressUpdater tick.
                        int newPosition
                            = intent.getIntExtra("com.dordenor.umbulngentiaw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(formatTimeOf(newPosition));
                        }
                    }
                else if ("com.dordenor.umbulngentiaw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                    // Empty text becomes the no-track string. While stopped, new text is replaced
                    // with an empty title unless the current title is the no-track string.
                    String titleText
                        = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.NOW_PLAYING_TEXT");
                    if (titleText == null || titleText.length() == 0)
                        {
                        titleText = getString(R.string.no_track);
                        }
                    else if (audioService != null &&
                             audioService.getState() ==
                             AudioService.PlaybackState.Stopped)
                        {
                        if (statusText != null &&
                            (! statusText.equals(getString(R.string.no_track))))
                            {
                            /*
                             * Clear the title while stopped.
                             */
                            titleText = "";
                            }
                        }
                    setTrackTitle(titleText);
                    }
                else if ("com.dordenor.umbulngentiaw.broadcast.TRACK_CHANGED".equals(action))
                    {
                    }
                else if ("com.dordenor.umbulngentiaw.broadcast.ERROR".equals(action))
                    {
                    // Errors take the place of the title; a null message leaves the title
                    // unchanged.
                    String errorMessage
                        = intent.getStringExtra("com.dordenor.umbulngentiaw.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                    }
                }
            }
        } // end AudioServiceReceiver

    /*
     * Shows either the play or the pause button.
     *
     * @param  active           true if playback is active
     */
    private void updatePlayPauseButtons(
            boolean active)
        {
        // Pause is shown only when playback is active and on this playlist; in every other case
        // play is shown.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            {
            if (active && isPlayingCurrentPlaylist())
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            {
            if (active && isPlayingCurrentPlaylist())
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
            }
        }

    /*
     * Stops blinking and shows the elapsed time.
     */
    private void stopBlink()
        {
        // Removes any pending tick and forces the time visible. If currentTimeView has not been
        // found yet, the timer is left as it is.
        if (blinker != null && currentTimeView != null)
            {
            BlinkTimer timer = blinker;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    /*
     * Starts blinking the elapsed time if it is not blinking already.
     */
    private void startBlink()
        {
        // The running flag keeps repeated calls from queuing more than one tick chain.
        if (blinker != null)
            {
            BlinkTimer timer = blinker;
            if (! timer.running)
                {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
                }
            }
        }

    /**
     * Starts the cache status task, cancelling one still running.
    */
    private void startCacheStatusTask()
        {
        // Cancelling with interrupt lets the old task's per-item isCancelled check stop it early,
        // so only the newest task posts a redraw.
        if (cacheStatusTask != null)
            cacheStatusTask.cancel(true);
        cacheStatusTask = new CacheStatusTask();
        // The activity must be set before execute, because doInBackground reads its playlist and
        // services.
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
        }

    /**
     * @param  url              item URL
     *
     * @return                  true if the specified URL has cached content
    */
    private boolean isCachedFile(String url)
        {
        // True only when the cache service is bound, the URL is non-empty and a file exists at the
        // path the cache gives for it.
        return ((cacheService != null) &&
                (url != null && url.length() > 0) &&
                (new File(cacheService.getFilePath(url)).exists()));
        }

    /**
     * Returns the formatted elapsed time of the specified position.
     *
     * @param  position         track position
     *
     * @return  formatted time
    */
    private String formatTimeOf(int position)
        {
        return TimeFormatter.format(position);
        }

    /**
     * @return  true if the service is currently playing the current
     *          playlist
    */
    private boolean isPlayingCurrentPlaylist()
        {
        // Requires both objects and delegates to Playlist.matches. Many handlers use this test to
        // tell whether the service is on this screen's list.
        return (audioService != null) &&
                (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
        }

    /**
     * Updates the seek bar and sets a periodic checker to move
     * it while the audio track is being played.
     */
    private void updateSeekBar()
        {
        // Looked up fresh on every call. The bar is enabled only while the service is on our
        // playlist; otherwise it is disabled and left as it is.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            {
            if (audioService != null && isPlayingCurrentPlaylist())
                {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                    {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null title view, after onStop or playTrackAt, means the title is taken
                    // from the service here.
                    if (trackTitleView == null)
                        {
                        setTrackTitle(audioService.getTrackTitle());
                        }
                    int position = audioService.getPosition();
                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTimeOf(position));
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        }
                    // The duration is read again for the total time text; -1 shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1)
                        {
                        setTotalTimeText(formatTimeOf(duration));
                        }
                    else
                        {
                        setTotalTimeText("0:00");
                        }
                    // The first update is posted only while playing; progressUpdater then keeps
                    // rescheduling itself.
                    if (audioService.isPlaying())
                        {
                        seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                else
                    seekBar.setProgress(0);
                // A new listener is set on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int          progress,
                                                  boolean      fromUser)
                        {
                        // Only touches by the user seek, and only when the service is on our list;
                        // programmatic setProgress calls arrive with fromUser false.
                        if (fromUser && audioService != null)
                            {
                            /*
                             * Update the player position.
                            */
                            if (isPlayingCurrentPlaylist())
                                {
                                audioService.seekTo(progress);
                                }
                            setCurrentTimeText(formatTimeOf(progress));
                            }
                        }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                // Brings the play/pause buttons in line with the service on every refresh.
                updatePlayPauseButtons(audioService.isPlaying());
                }
            else
                {
                seekBar.setEnabled(false);
                }
            }
        }

    /**
     * Resets the seek bar and elapsed time.
    */
    private void resetProgressDisplay()
        {
        // Looks the bar up if needed, then shows zero progress and "0:00".
        if (seekBar == null)
            seekBar
                = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
        }

    /**
     * Sets the specified elapsed time in the layout.
     *
     * @param  text             elapsed time
     */
    private void setCurrentTimeText(String text)
        {
        if (currentTimeView == null)
            currentTimeView
                = findViewById(R.id.time_current);
        if (currentTimeView != null)
            {
            currentTimeView.setText(text);
            }
        }

    /**
     * Sets the specified total time in the layout.
     *
     * @param  text             total time
    */
    private void setTotalTimeText(String text)
        {
        if (totalTimeView == null)
            totalTimeView
                = findViewById(R.id.time_total);
        if (totalTimeView != null)
            {
            totalTimeView.setText(text);
            }
        }

    /**
     * Shows a dialog with OK and Cancel buttons.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
        {
        // OK and Cancel share one listener that tells them apart by the which argument; back or
        // tapping outside goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }

    /**
     * Asks the user to grant the write settings permission.
    */
    private void requestWriteSettingsPermission(int type, int index)
        {
        // The request is stored before the dialog, so onActivityResult can resume it after the
        // user returns from settings.
        pendingRingtoneType
            = type;
        pendingTrackIndex
            = index;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int which)
                    {
                    switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            /*
                             * Show the system settings screen for this app.
                            */
                            Intent grantIntent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write settings page for this app
                            // specifically.
                            grantIntent.setData(Uri.parse("package:com.dordenor.umbulngentiaw"));
                            // The result comes back to onActivityResult with code 50.
                            startActivityForResult(
                                    grantIntent,
                                    WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType
                                = -1;
                            pendingTrackIndex
                                = -1;
                            break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialog)
                    {
                    pendingRingtoneType
                        = -1;
                    pendingTrackIndex
                        = -1;
                    }
                });
        }

    /**
     * Returns true if the device has telephony and can set ringtones.
     *
     * @return  true if the app can set ringtones
    */
    private boolean hasTelephony()
        {
        TelephonyManager tm
            = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager counts as having
        // telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

    /**
     * Returns true if the app has permission to write settings.
     *
     * @return  true if the app can write settings
    */
    private boolean canWriteSettings()
        {
        // Settings.System.canWrite exists from API 23 (M). Before that, the permission is granted
        // at install, so the check is skipped.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
        }

    /**
     * Checks for write storage permission and sets the tone if the
     * permission is granted, else requests it.
     *
     * @param  type             request kind: 1 ringtone, 2 notification, 3 alarm
     *
     * @param  index            position of audio track in playlist
    */
    private void checkStorageAndSetTone(
            int type,
            int index)
        {
        // Stored first, because the rationale dialog reads pendingRingtoneType when its OK button
        // is pressed.
        pendingRingtoneType
            = type;
        pendingTrackIndex
            = index;

        final String
            PERMISSION_WRITE_EXTERNAL_STORAGE
                = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                PERMISSION_WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            // The system decides whether a rationale is due. If it is, the user sees an
            // explanation before the request; if not, the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, PERMISSION_WRITE_EXTERNAL_STORAGE))
                {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                            {
                            switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The tone type doubles as the request code, so
                                    // onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
                                    // notification and alarm. Example: a notification request uses
                                    // code 2.
                                    ActivityCompat.requestPermissions(Audio198339.this,
                                            new String[] { PERMISSION_WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType
                                            = -1;
                                    pendingTrackIndex
                                            = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public void onCancel(DialogInterface dialog)
                            {
                            pendingRingtoneType
                                = -1;
                            pendingTrackIndex
                                = -1;
                            }
                        });
                }
            else
                {
                ActivityCompat.requestPermissions(this,
                        new String[] { PERMISSION_WRITE_EXTERNAL_STORAGE },
                        type);
                }
            }

        else
            {
            // The permission is already granted, so the tone is set now and the pending request is
            // cleared. A type outside 1 to 3 sets nothing.
            switch (type)
                {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            pendingRingtoneType
                = -1;
            pendingTrackIndex
                = -1;
            }
        }

    /**
     * Starts the set ringtone service to set the specified type
     * of ringtone for the specified audio track.
     *
     * @param  index            position of audio track in playlist
     *
     * @param  type             ringtone type
     */
    private void setRingtoneFromItem(int index, int type)
        {
        // Checks are made in order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony when a ringtone is requested. Each failure shows its own toast.
        String state
            = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state))
            {
            Toast.makeText(Audio198339.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
            }
        if (playlist != null)
            {
            AudioItem item
                        = (playlist.isValidIndex(index))
                        ? playlist.getItem(index)
                        : null;
            if (item != null)
                {
                if (item.type.isLiveStream())
                    {
                    Toast.makeText(Audio198339.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                else if ((! hasTelephony()) &&
                    type == RingtoneManager.TYPE_RINGTONE)
                    {
                    Toast.makeText(Audio198339.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                else
                    {
                    /*
                     * Set the ringtone using the selected audio
                     * track.
                     */
                    Intent msgIntent
                        = new Intent(Audio198339.this,
                                     SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type, and it answers with the broadcasts that SetRingtoneReceiver listens
                    // for.
                    msgIntent.putExtra("com.dordenor.umbulngentiaw.SetRingtoneService.AUDIO_ITEM", item);
                    msgIntent.putExtra("com.dordenor.umbulngentiaw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    msgIntent.putExtra("com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(msgIntent);
                    }
                }
            else
                {
                Toast.makeText(Audio198339.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        else
            {
            Toast.makeText(Audio198339.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Returns a human readable label for the specified ringtone
     * type.
     *
     * @param  type             RingtoneManager.TYPE_ALARM et al
     *
     * @return                  human readable label for the type
     */
    private String getRingtoneTypeLabel(int type)
        {
        // Only the three RingtoneManager types used by the tone menu are accepted; any other value
        // throws IllegalArgumentException.
        switch (type)
            {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

    /**
     * Asks the playlist manager to expand the playlist from the track
     * resource arrays and save it afterwards.
    */
    private void expandPlaylist()
        {
        // The builder here sets no tracks. The manager gets an empty list with the same key, type,
        // modes and className, plus the four resource ids to fill it from.
        Intent intent
            = new Intent("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.action.EXPAND",
                             null, getApplicationContext(),
                             Audio198339_PlaylistManager.class);
        Playlist.Builder builder
            = new Playlist.Builder(this);
        builder.key
            = "Audio198339/playlist_671977_656757_198339";
        builder.type
            = Playlist.Type.AUTOMATIC;
        builder.shuffleMode
            = loadShuffleMode();
        builder.repeatMode
            = loadRepeatMode();
        builder.className
            = this.getClass().getName();

        /*
         * Set the playlist into the playlist manager prior to expanding.
        */
        Audio198339_PlaylistManager.setCurrentPlaylist(
                builder.build());

        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198339_track_files);
        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198339_track_titles);
        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198339_track_descriptions);
        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198339_track_types);

        // The expanded list is saved to Audio198339_playlist.json, the same file that loadPlaylist
        // and savePlaylist use.
        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.FILENAME",
                "Audio198339_playlist.json");
        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showProgressIndicator();
        }

    /**
     * Refresh the playlist display with the items in the current
     * playlist.
    */
    private void refreshPlaylistView()
        {
        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the playlist inside the existing adapter.
        if (recyclerView != null)
            {
            if (recyclerView.getAdapter() == null)
                {
                /*
                 * Create a fresh adapter for the current playlist.
                */
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist));
                }
            else
                {
                PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    {
                    adapter.setPlaylist(playlist);
                    }
                }

            /*
             * Scroll the view to the last position scrolled.
             */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // getPreferences is this activity's own file, separate from the named file that holds
            // the modes. listIndex is written by savePlaybackState.
            if (prefs != null)
                {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    {
                    layoutManager.scrollToPosition(listIndex);
                    }
                }

            // A pending play starts track 0 only if the service is loading, or paused on a
            // different list. In either case the flag is cleared.
            if (pendingPlay && playlist != null &&
                audioService != null)
                {
                boolean matches
                    = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() ||
                   (audioService.isPaused() && (! matches)))
                    {
                    playTrackAt(0);
                    }
                pendingPlay = false;
                }
            }
        }

    /**
     * Gives the audio service the new playlist, keeping the current
     * track if the new playlist contains it.
     *
     * @param  newPlaylist      new playlist
    */
    private void updatePlaylistFromService(Playlist newPlaylist)
        {
        // Reconciles the service with a new list. When the activity's list is not the service's
        // list, the service's current track is searched for in the new list and made current, and
        // the service then receives the new list with the old player state.
        if (audioService != null && newPlaylist != null)
            {
            Playlist servicePlaylist
                = audioService.getPlaylist();
            if (servicePlaylist != null)
                {
                Playlist.prepare();

                boolean samePlaylist;
                // Callers assign playlist = newPlaylist first, so this compares the new list with
                // the service's, by identity or field by field.
                if (playlist == servicePlaylist)
                    {
                    samePlaylist = true;
                    }
                else if (playlist instanceof Playlist)
                    {
                    Playlist other = playlist;
                    samePlaylist
                        = ObjectUtil.equal(servicePlaylist.key, other.key) &&
                          ObjectUtil.equal(servicePlaylist.className, other.className) &&
                          ObjectUtil.equal(servicePlaylist.type, other.type) &&
                          ObjectUtil.equal(servicePlaylist.folder, other.folder) &&
                          ObjectUtil.equal(servicePlaylist.shuffleMode, other.shuffleMode) &&
                          ObjectUtil.equal(servicePlaylist.source, other.source) &&
                          ObjectUtil.equal(servicePlaylist.repeatMode, other.repeatMode) &&
                          ObjectUtil.equal(servicePlaylist.origin, other.origin) &&
                          ObjectUtil.equal(servicePlaylist.items, other.items) &&
                          ObjectUtil.equal(servicePlaylist.order, other.order);
                    }
                else
                    {
                    samePlaylist = false;
                    }

                if (! samePlaylist)
                    {
                    // If the service is playing some other list, the method returns and the
                    // service keeps that list.
                    if (! servicePlaylist.matches(newPlaylist))
                        {
                        return;
                        }

                    /*
                     * Keep the track that the service is playing as the
                     * current track of the new playlist.
                     */
                    int listIndex
                        = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise that item is searched for. Example:
                    // index 3 holding another track leads to findMatchingPosition.
                    if ((listIndex == -1) ||
                        (! AudioItem.isSameTrack(
                                servicePlaylist.getItem(listIndex),
                                audioService.getCurrentItem())))
                        {
                        AudioItem item
                            = audioService.getCurrentItem();
                        if (item != null)
                            {
                            listIndex
                                = findMatchingPosition(newPlaylist, item);
                            }
                        else
                            {
                            listIndex = -1;
                            }
                        }
                    // A result of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(listIndex))
                        {
                        newPlaylist.setCurrentIndex(listIndex);
                        }
                    }

                /*
                 * Save the current playback state.
                 */
                newPlaylist.playerState
                    = audioService.getState();
                }
            // This runs when the service had no playlist at all, as well as after a match.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
            }
        }

    /*
     * Saves the playlist in JSON format.
     */
    private void savePlaylist()
        {
        // The playlist passes through the manager's static setter before the service is started,
        // so the SAVE request writes this exact object.
        Intent intent = new Intent(
                "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.action.SAVE",
                        null, this, Audio198339_PlaylistManager.class);
        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.FILENAME",
                        "Audio198339_playlist.json");
        Audio198339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /*
     * Loads the playlist from its file.
     *
     * @param  maxAgeMillisecs  maximum age in milliseconds
     */
    private void loadPlaylist(long maxAgeMillisecs)
        {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.action.LOAD",
                        null, this, Audio198339_PlaylistManager.class);
        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.FILENAME",
                        "Audio198339_playlist.json");
        intent.putExtra("com.dordenor.umbulngentiaw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
        }

    /*
     * Handler for the player control buttons.
     *
     * @param  view                 view that was clicked
     */
    @Override
    public void onClick(View view)
        {
        // Play, pause and stop send the service's own action strings to its class. Previous and
        // next go through the service only while it is on our list, and otherwise move the list's
        // current track.
        if (view != null)
            {
            int id = view.getId();

            if (id == R.id.play)
                {
                // Play makes the service take this list and start at its current index, or at 0
                // when there is no playlist, with player type 0.
                if (audioService != null)
                    {
                    /*
                     * Synchronize the service playlist with the
                     * one used in this activity.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dordenor.umbulngentiaw.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dordenor.umbulngentiaw.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    }
                }
            else if (id == R.id.pause)
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                    }
                }
            else if (id == R.id.stop)
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    }
                }
            else if (id == R.id.prev)
                {
                // While the service is on another list or idle, previous only moves the current
                // row marker here and nothing plays.
                if (isPlayingCurrentPlaylist())
                    {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    }
                else if (playlist != null)
                    {
                    /*
                     * Not playing this playlist; just move the
                     * current track in the list.
                     */
                    playlist.previous();
                    RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            else if (id == R.id.next)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    }
                else if (playlist != null)
                    {
                    /*
                     * Not playing this playlist; just move the
                     * current track in the list.
                     */
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter
                        adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            else if (id == R.id.indicator_shuffle)
                {
                // Toggles from the stored mode rather than the playlist field. Example: stored
                // SHUFFLE becomes SEQUENTIAL with the "shuffle is off" toast.
                Playlist.ShuffleMode newShuffle
                        = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffle, (newShuffle == Playlist.ShuffleMode.SHUFFLE)
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off));

                }
            else if (id == R.id.indicator_repeat)
                {
                /*
                 * Advance to the next repeat mode.
                 */
                Playlist.RepeatMode repeat = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (repeat)
                    {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    /**
     * Called when the activity is becoming visible to the user.
     *
    */
    @Override
    protected void onStart()
        {
        // Binding waits until onStart, and the receivers registered here are all removed again in
        // onStop, so no callbacks reach a stopped activity.
        super.onStart();

        playerType
            = PodcastPreferences.getDefaultPlayMode(this);

        /*
         * Bind to the audio service.
         */
        if ((! serviceConnected) && (! serviceBinding))
            {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // ride along in the binding intent.
            Intent intent = new Intent(
                    "com.dordenor.umbulngentiaw.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dordenor.umbulngentiaw.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        if (! cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        /*
         * Listen for audio service broadcasts.
         */
        if (serviceReceiver == null)
            {
            IntentFilter filter
                = new IntentFilter("com.dordenor.umbulngentiaw.broadcast.STATE_CHANGED");
            filter.addAction("com.dordenor.umbulngentiaw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dordenor.umbulngentiaw.broadcast.POSITION_CHANGED");
            filter.addAction("com.dordenor.umbulngentiaw.broadcast.TRACK_CHANGED");
            filter.addAction("com.dordenor.umbulngentiaw.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so only broadcasts matching both an action
            // and that category are delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                {
                registerReceiver(serviceReceiver, filter);
                }
            }

        /*
         * Listen for audio cache events.
         */
        if (cacheReceiver == null)
            {
            IntentFilter filter
                = new IntentFilter("com.dordenor.umbulngentiaw.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dordenor.umbulngentiaw.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
            }

        /*
         * Listen for ringtone set/error events.
         */
        if (ringtoneReceiver == null)
            {
            IntentFilter filter
                = new IntentFilter("com.dordenor.umbulngentiaw.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dordenor.umbulngentiaw.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                {
                registerReceiver(ringtoneReceiver, filter);
                }
            }

        if (playlistReceiver == null)
            {
            IntentFilter filter
                = new IntentFilter("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dordenor.umbulngentiaw.Audio198339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                {
                registerReceiver(playlistReceiver, filter);
                }
            }
        // Uses whatever audioService reference is left from before; a fresh connection calls
        // updateSeekBar again.
        updateSeekBar();
        }

    /**
     * Called when the activity is no longer visible to
     * the user.
     *
     */
    @Override
    protected void onStop()
        {
        // An expandable list is saved here unless the manager is already saving.
        super.onStop();

        /*
         * Save playlist.
         */
        if (playlistExpandable && (! Audio198339_PlaylistManager.isSaving(this)))
            {
            savePlaylist();
            }

        // The cache status task is cancelled so it does not post a redraw into a stopped activity.
        if (cacheStatusTask != null)
            { // Stop the cache status task
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
            }

        /*
         * Unbind and unregister receivers.
         */
        if (serviceConnected)
            {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
            }
        if (cacheBound)
            {
            unbindService(cacheConnection);
            cacheBound = false;
            }
        if (serviceReceiver != null)
            {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
            }
        if (cacheReceiver != null)
            {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
            }
        if (ringtoneReceiver != null)
            {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }
        if (playlistReceiver != null)
            {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        /*
         * Clear view references.
         */
        trackTitleView = null;
        seekBar = null;

        /*
         * Hide any progress indicator in the action bar.
         */
        hideProgressIndicator();
        }

    /**
     * Hides the progress indicator in the action bar.
    */
    private void hideProgressIndicator()
        {
        // A null action view puts the refresh icon back, and the pending flag is cleared so
        // onCreateOptionsMenu does not restore the spinner.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending
            = false;
        }

    /**
     * Shows a progress indicator in the action bar for the Refresh
     * action, or remembers to do so once the action exists.
     */
    private void showProgressIndicator()
        {
        // Without the menu item, the request is remembered in progressPending and applied when
        // onCreateOptionsMenu finds the item.
        if (refreshMenuItem != null)
            {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending
                = false;
            }
        else
            {
            /*
             * The progress indicator will be set when the action
             * bar is created.
             */
            progressPending
                = true;
            }
        }

    /**
     * Called after the activity has been stopped, before it is
     * started again.
     *
    */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        // For an expandable list, the manager's stored status chooses what happens on return.
        // EXPANDED expands again, SAVED reloads with a maximum age of 86400000 ms, and any other
        // status does nothing.
        if (playlistExpandable)
            {
            AdHelper.refresh();
            PlaylistStatus status
                = Audio198339_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                }
            else if (status == PlaylistStatus.SAVED)
                {
                loadPlaylist(86400000L);
                }
            }
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Back from the write settings screen. If permission is now granted, the stored tone
        // request continues through the storage check; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
            {
            if (canWriteSettings())
                {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                    checkStorageAndSetTone(pendingRingtoneType, pendingTrackIndex);
                    }
                }
            else
                {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        // Codes 1 to 3 come from checkStorageAndSetTone and match the tone type. The pending
        // request is cleared afterwards for every code, granted or not.
        switch (requestCode)
            {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
        }


    /**
     * Save the activity state.
     *
     * @param  saveState         receives saved instance information
     */
    @Override
    public void onSaveInstanceState(Bundle saveState)
        {
        // Every key written here must match the one onCreate reads.
        super.onSaveInstanceState(saveState);

        // Written only while a fetch is running; onCreate uses its presence to tell that a fetch
        // was in progress.
        if (pendingTrackInfoItem != null)
            {
            saveState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
            }

        saveState.putString("LastBad7Html",
                lastBadHtmlUrl);

        /*
         * Remember if the activity is displaying the track info dialog.
         */
        saveState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        /*
         * Remember the scroll position of the track info dialog.
         */
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView
                        = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
                }
            }

        /*
         * Remember info fields
         */
        saveState.putString("TrackInfoTitle",
                trackInfoTitle);
        saveState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        saveState.putString("TrackInfoArtist",
                trackInfoArtist);
        saveState.putString("TrackInfoYear",
                trackInfoYear);
        saveState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        saveState.putString("TrackInfoDescription",
                trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        saveState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        saveState.putString("StatusText",
                statusText);
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Set here and set back to false in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    protected void onPause()
        {
        super.onPause();

        // Position and playback state are saved at every pause, so refreshPlaylistView can scroll
        // back to them later.
        savePlaybackState();

        retainingInstance = false;
        }

    /*
     * Saves the list position and playback state to the preferences.
     */
    private void savePlaybackState()
        {
        if (layoutManager != null)
            {
            // NO_POSITION, which occurs with an empty or unlaid list, is stored as 0.
            int listIndex
                = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs
                = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor ed
                    = prefs.edit();
                if (ed != null)
                    {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                        {
                        // The player state is saved by enum name and the current track by index,
                        // in the same file as listIndex.
                        ed.putString("playerState",
                            playlist.playerState.name());
                        ed.putInt("currentTrack",
                                playlist.getCurrentIndex());
                        }
                    ed.commit();
                    }
                }
            }
        }

    /**
     * Create the options menu for the activity.
     *
     * @param  menu             view representing the options menu
     *
     * @return                  true if the menu was successully created
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater
                = getMenuInflater();
        inflater.inflate(
               R.menu.audio_list_options_menu, menu);

        // An enabled share item is always shown in the action bar with the share icon; a disabled
        // one is removed from the menu.
        if (shareMenuEnabled)
            {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                    {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }
        // Keeps a handle on the refresh item so a spinner requested earlier through
        // progressPending can be attached now. Without a refresh action, the item is removed and
        // the handle cleared.
        if (needRefreshAction)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                {
                showProgressIndicator();
                }
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem item
            = menu.findItem(R.id.shuffle_mode);
        if (item != null)
            {
            final SubMenu
                subMenu = item.getSubMenu();
            if (subMenu != null)
                {
                // The submenus check the stored modes, so they agree with the indicators even when
                // the playlist has not been built.
                Playlist.ShuffleMode mode = loadShuffleMode();
                int checkedItem = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem subItem
                    = subMenu.findItem(checkedItem);
                if (subItem != null)
                    {
                    subItem.setChecked(true);
                    }
                }
            }

        item
            = menu.findItem(R.id.repeat_mode);
        if (item != null)
            {
            SubMenu
                subMenu = item.getSubMenu();
            if (subMenu != null)
                {
                Playlist.RepeatMode repeat = loadRepeatMode();
                int checkedItem;
                switch (repeat)
                    {
                    // Unknown values fall through to OFF.
                    default:
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    }
                MenuItem subItem
                        = subMenu.findItem(checkedItem);
                if (subItem != null)
                    {
                    subItem.setChecked(true);
                    }
                }
            }
        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Handles action bar item clicks.
     *
     * @param  item             selected menu item
     *
     * @return  true if the item was handled
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled = false;
        switch (item.getItemId())
            {
            // Share text uses the player's track title plus the URI of a remote track. With no
            // track in the player, it uses the playlist's current item. With neither, it names the
            // activity.
            case R.id.share:
                {
                String detailedText = "";
                if (audioService != null && audioService.hasTrack())
                    {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            (! trackTitle.equals(getString(R.string.no_track))))
                        {
                        // Example: title "Tune" on a remote item gives the listening_to text for
                        // "Tune", a space, then the URI.
                        detailedText =
                                getString(R.string.listening_to, trackTitle);
                        }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                        {
                        if (detailedText.length() > 0)
                            {
                            detailedText += " ";
                            }
                        detailedText += current.uri;
                        }
                    }
                else
                    {
                    /*
                     * No track in the player.  If a playlist
                     * is available, use its current track.
                     */
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                        detailedText =
                                buildListeningText(playlist.getCurrentItem());
                        }
                    }
                String text = detailedText;
                if (text.length() == 0)
                    {
                    text = getString(R.string.listening_to,
                            ActivityNameResolver.getActivityName(this, activityIndex));
                    }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
                }

            case R.id.stop:
                if (audioService != null)
                    {
                    Intent intent
                        = new Intent(audioService.getStopAction(), null,
                             this, audioService.getClass());
                    startService(intent);
                    }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistView scrolls back to it
                // after the expansion.
                savePlaybackState();

                expandPlaylist();
                handled = true;
                break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one they fall through to super.
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    }
                break;

            case R.id.goto_current_track:
                // Scrolls to the current track only if its index is valid, and otherwise shows a
                // toast.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
            }
        return handled || super.onOptionsItemSelected(item);
        }

    /**
     * This method constructs a "listening to" message from the track
     * title, artist, album and year.
     *
     * @param  item             audio item
     *
     * @return string describing what we're listening to
     */
    private String buildListeningText(AudioItem item)
        {
        // Builds "title (artist, album, year)" from whichever parts are non-empty. Example: no
        // artist, album "A", year "2001" gives "T (A, 2001)". A remote item gets its URI appended.
        // Without a title, the URI is used. The result is always wrapped in the listening_to
        // string.
        String trackText = "";
        if (item != null && item.title != null &&
            item.title.length() > 0)
            {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist =
                    (artist != null) && (artist.length() > 0);
            boolean hasAlbum =
                    (album != null) && (album.length() > 0);
            boolean hasYear =
                    (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
                {
                trackText = title + " (";
                if (hasArtist)
                    {
                    trackText += artist;
                    if (hasAlbum)
                        trackText += ", " + album;
                    if (hasYear)
                        trackText += ", " + year;
                    }
                else if (hasAlbum)
                    {
                    trackText += album;
                    if (hasYear)
                        trackText += ", " + year;
                    }
                else if (hasYear)
                    {
                    trackText += year;
                    }
                trackText += ")";
                }
            else
                {
                trackText = title;
                }
            if (item.isRemote())
                {
                if (trackText.length() > 0)
                    trackText += " ";
                trackText += item.uri;
                }
            }
        else if (item != null &&
                item.uri != null && item.uri.length() > 0)
            {
            trackText = item.uri;
            }

        return getString(R.string.listening_to, trackText);
        }

    /**
     * Starts playing at the selected track index.
     *
     * @param  position         track index in playlist
    */
    @Override
    public void onTrackSelected(int position)
        {
        // Negative positions, such as a row's NO_POSITION, are ignored.
        if (position >= 0)
            {
            playTrackAt(position);
            }
        }

    /**
     * Method invoked by a recycler view item when a track menu
     * is being created.
     *
     * @param  menu         the context menu
     *
     * @param  position     the track position in the playlist
     */
    @Override
    public void onCreateTrackMenu(
            ContextMenu menu,
            int         position)
        {
        // Each group id maps to a case in onContextItemSelected, and the item id carries the track
        // position: 6 info, 1 to 3 tones, 4 share, 11 to 19 cache and transport.
        if (playlist != null && playlist.isValidIndex(position))
            {
            AudioItem item
                = playlist.getItem(position);
            if (item != null)
                {
                menu.setHeaderTitle(item.title);

                /*
                 * Get track info.
                 */
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
            else
                {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
            // The ringtone entry also needs telephony, so it is left out on devices without a
            // phone.
            if (ringtoneMenuEnabled && hasTelephony())
                {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            if (notificationMenuEnabled)
                {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
            if (alarmMenuEnabled)
                {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
            if (shareTrackEnabled)
                {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            // The cache and transport items, each under the checks of its onContextItemSelected case.
            if (item != null && item.isDownloadable() && (! item.type.isLiveStream()))
                {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            if (item != null && cacheService != null &&
                cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
            // Pause and stop are offered only while the service is on this list and the position
            // is playable.
            if (audioService != null && playlist.matches(audioService.getPlaylist()) &&
                playlist.isPlayable(position))
                {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
            if (audioService != null)
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            if (item != null)
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }

    /**
     * Context menu for a track item.
     *
     * @param  item         selected menu item
     *
     * @return  true if the context item is handled
    */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        // The item id is the track position set in onCreateTrackMenu. -1 and unknown groups go to
        // super. Every other group reports handled, even when a guard skipped its action.
        int index = item.getItemId();
        boolean handled;
        if (index != -1)
            {
            switch (item.getGroupId())
                {
                // Tone items check write settings first. Without that permission,
                // requestWriteSettingsPermission stores the request; with it,
                // checkStorageAndSetTone checks storage next.
                case 1:
                    if (ringtoneMenuEnabled)
                        {
                        if (canWriteSettings())
                            checkStorageAndSetTone(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                        }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                        {
                        if (canWriteSettings())
                            checkStorageAndSetTone(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                        }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                        {
                        if (canWriteSettings())
                            checkStorageAndSetTone(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                        }
                    break;

                case 4:
                    if (shareTrackEnabled)
                        {
                        /*
                         * Construct the listening text for the selected track.
                         */
                        Intent intent = null;
                        if (playlist != null)
                            {
                            AudioItem selectedItem
                                = playlist.getItem(index);
                            if (selectedItem != null)
                                {
                                String text =
                                        buildListeningText(selectedItem);
                                if (text.length() == 0)
                                    {
                                    text = getString(R.string.listening_to,
                                            ActivityNameResolver.getActivityName(Audio198339.this,
                                                    activityIndex));
                                    }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                            else
                                {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                        else
                            {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        if (intent != null)
                            {
                            startActivity(intent);
                            }
                        }
                    break;

                // Only stores the item and shows the progress dialog. onPrepareDialog then starts
                // the fetch for pendingTrackInfoItem.
                case 6:
                    if (playlist != null)
                        {
                        AudioItem selectedItem
                            = playlist.getItem(index);
                        if (selectedItem != null)
                            {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(PROGRESS_DIALOG_ID);
                            }
                        }
                    break;

                // With the cache bound, this is the same call as the plain download but with true
                // as the last argument. Unbound, the DOWNLOAD intent carries AUTOPLAY true, and
                // AudioCacheServiceReceiver plays the track when the broadcast arrives.
                case 11:
                    if (playlist != null)
                        {
                        AudioItem selectedItem
                            = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            (! selectedItem.type.isLiveStream()))
                            {
                            if (cacheService != null)
                                {
                                cacheService.downloadAudio(
                                        selectedItem.uri, false, true);
                                }
                            else
                                {
                                Intent intent
                                    = new Intent(
                                            "com.dordenor.umbulngentiaw.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", true);
                                startService(intent);
                                }
                            }
                        }
                    break;

                // Same as download and play, but with false in the call's last argument or in the
                // AUTOPLAY extra.
                case 12:
                    if (playlist != null)
                        {
                        AudioItem selectedItem
                            = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            (! selectedItem.type.isLiveStream()))
                            {
                            if (cacheService != null)
                                {
                                cacheService.downloadAudio(
                                        selectedItem.uri, false, false);
                                }
                            else
                                {
                                Intent intent
                                    = new Intent(
                                            "com.dordenor.umbulngentiaw.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI",
                                                selectedItem.uri);
                                intent.putExtra("com.dordenor.umbulngentiaw.extra.AUTOPLAY", false);
                                startService(intent);
                                }
                            }
                        }
                    break;

                // A CANCEL intent goes to FileDownloader through the cache service's context, and
                // only while the entry's status is DOWNLOADING.
                case 13:
                    if (playlist != null &&
                        cacheService != null)
                        {
                        AudioItem selectedItem
                                = playlist.getItem(index);
                        if (selectedItem != null)
                            {
                            /*
                             * Cancel the download if it is in progress.
                             */
                            AudioCacheService service = cacheService;
                            String uri = selectedItem.uri;
                            if (service.cache != null && uri != null && uri.length() > 0)
                                {
                                CacheItem.CacheState status = service.cache.getStatus(uri);
                                if (status != CacheItem.CacheState.QUEUED &&
                                    status == CacheItem.CacheState.DOWNLOADING)
                                    {
                                    Intent intent
                                        = new Intent("com.dordenor.umbulngentiaw.FileDownloader.action.CANCEL",
                                                null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI", uri);
                                    service.startService(intent);
                                    }
                                }
                            }
                        }
                    break;

                // Play and resume both start playTrackAt at this position.
                case 14:
                    playTrackAt(index);
                    break;

                case 15:
                    playTrackAt(index);
                    break;

                // Clears play-on-prepare and the start index before the pause intent, and only
                // while the service is on this list.
                case 16:
                    /*
                     * Pause
                     */
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index))
                        {
                        audioService.startIndex = 0;
                        audioService.setPlayOnPrepare(false);

                        Intent intent
                                = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        }
                    break;

                case 17:
                    /*
                     * Stop
                     */
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(index))
                        {
                        audioService.startIndex = 0;
                        audioService.setPlayOnPrepare(false);

                        Intent intent
                                = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        }
                    break;

                // On our list, the service seeks to 0. Whenever the cache is bound,
                // setDuration(uri, 0) is called for the row. Rows are redrawn when either
                // happened.
                case 18:
                    /*
                     * Rewind
                     */
                    if (audioService != null && playlist != null)
                        {
                        boolean changed;
                        boolean rewind = ((playlist.matches(
                                audioService.getPlaylist())) &&
                                playlist.isPlayable(index));
                        if (rewind)
                            {
                            audioService.startIndex = 0;
                            audioService.setPlayOnPrepare(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                {
                                cacheService.setDuration(playlist.getItemUri(index), 0);
                                }
                            changed = true;
                            }
                        else if (cacheService != null)
                            {
                            cacheService.setDuration(playlist.getItemUri(index), 0);
                            changed = true;
                            }
                        else
                            {
                            changed = false;
                            }
                        if (changed)
                            {
                            RecyclerView.Adapter
                                    adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                {
                                adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    break;

                // With the cache bound, the file is deleted directly; otherwise a DELETE intent is
                // sent with the URI.
                case 19:
                    if (playlist != null)
                        {
                        AudioItem selectedItem
                            = playlist.getItem(index);
                        if (selectedItem != null)
                            {
                            if (cacheService != null)
                                {
                                cacheService.deleteAudio(selectedItem.uri);
                                }
                            else
                                {
                                Intent intent
                                    = new Intent("com.dordenor.umbulngentiaw.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordenor.umbulngentiaw.extra.FROM_URI",
                                                selectedItem.uri);
                                startService(intent);
                                }
                            }
                        }
                    break;

                default:
                    return super.onContextItemSelected(item);
                }
            handled = true;
            }
        else
            {
            handled = super.onContextItemSelected(item);
            }
        return handled;
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * Plays the track at the specified position in the playlist
     * using the audio service.
     *
     * @param position          position in current playlist
    */
    private void playTrackAt(int position)
        {
        // Marks the position as current, then takes the item from the adapter's playlist. Without
        // an adapter, an item or the service, nothing is sent.
        if (playlist != null)
            {
            playlist.setCurrentIndex(position);
            }
        PlaylistAdapter adapter
            = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item
            = (adapter != null)
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
                : null;
        if (item != null)
            {
            if (audioService != null)
                {
                /*
                 * Synchronize the service playlist with the
                 * one used in this activity.
                 */
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnPrepare(false);

                Intent intent
                    = new Intent(audioService.getPlayAction(), null,
                                 this, audioService.getClass());
                intent.putExtra("com.dordenor.umbulngentiaw.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;

                if (! serviceConnected)
                    {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                    }
                else
                    {
                    updateSeekBar();
                    }
                }
            }
        }

    /*
     * Find the index of an item equal to the reference item, or else
     * with the same URL, in the specified playlist.
     *
     * @return  index in playlist, or -1 if the item does not exist
     */
    private int findMatchingPosition(
            Playlist playlist,
            AudioItem item)
        {
        int result = -1;
        int count = (playlist.items != null)
                        ? playlist.items.size()
                        : 0;
        for (int listIndex = 0; listIndex < count; ++listIndex)
            {
            if (item.equals(playlist.items.get(listIndex)))
                {
                result = listIndex;
                break;
                }
            }
        if (result == -1)
            {
            String url = item.uri;
            if (url != null)
                {
                for (int listIndex = 0; listIndex < count; ++listIndex)
                    {
                    AudioItem reference = playlist.items.get(listIndex);
                    if (url.equalsIgnoreCase(reference.uri))
                        {
                        result = listIndex;
                        break;
                        }
                    }
                }
            }
        return result;
        }

    /**
     * Applies the toolbar swatch colors to the music controls.
    */
    @Override
    protected void onToolbarSwatchReady(
            int defaultHeaderBackground,
            int defaultHeaderText)
        {
        // -1 leaves the controls' background unchanged. The text color goes to applyToolbarColors,
        // where -1 means the theme color.
        if (defaultHeaderBackground != -1)
            {
            toolbarColor
                = defaultHeaderBackground;
            LinearLayout layout
                = findViewById(R.id.music_controls);
            if (layout != null)
                {
                layout.setBackgroundColor(
                        toolbarColor);
                }
            }

        applyToolbarColors(defaultHeaderText);
        }

    /**
     * Perform any final cleanup before an activity is destroyed.
     *
    */
    @Override
    protected void onDestroy()
        {
        // The track info task is cancelled, and the pending item and service reference are
        // dropped.
        super.onDestroy();

        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        pendingTrackInfoItem = null;
        audioService = null;
        }

    @Override
    protected void setContentView()
        {
        // audio_main must hold the views this class looks up, such as recycler, music_controls and
        // contentAdLayout.
        setContentView(R.layout.audio_main);
        }

    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }

    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        // The same array that onCreate searches to find activityIndex.
        return getResources().getStringArray(
        com.dordenor.umbulngentiaw.R.array.activity_000_classes);
        }

    /*
     * Returns true if the parent activity is reachable from this activity.
     *
     * @return  true if the parent is reachable
    */
    @Override
    protected boolean isParentReachable()
        {
        // The shared static checker is asked with the "material" argument.
        return parentChecker.isReachable(this,
                "material");
        }

    /**
     * Left empty, so no work runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        // Reports "Audio" as the activity type for analytics.
        return "Audio";
        }

    /**
     * Creates the track info dialog or the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        // Builds the progress dialog, whose cancel stops the task, and the track info dialog,
        // whose OK or cancel clears showingTrackInfo.
        Dialog dialog;
        switch(id)
            {
            case PROGRESS_DIALOG_ID:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        // Cancelling works only while a task is set. removeDialog discards the
                        // dialog, so the next showDialog builds and prepares a new one.
                        if (trackInfoTask != null)
                            {
                            /*
                             * Cancel the task.
                             */
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                            }
                        }
                    });
                break;

            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView
                        = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                showingTrackInfo
                                        = false;
                                }
                            });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        showingTrackInfo
                                = false;
                        }
                    });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
            }
        return dialog;
        }

    /**
     * Fills the track info dialog, or starts the task that retrieves
     * the track info while the progress dialog is shown.
     *
     * @param  dialogId         TRACK_INFO_DIALOG_ID or PROGRESS_DIALOG_ID
     *
     * @param  dialog           dialog to prepare
    */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
        {
        // Fills the info dialog from the trackInfo fields, or starts the fetch when the progress
        // dialog is shown.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG_ID)
            {
            // Filled only while showingTrackInfo is set, which is why showTrackInfo sets the flag
            // before showDialog.
            if (showingTrackInfo && trackInfoView != null)
                {
                View view;

                TextView titleText
                    = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                    }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine
                    = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText
                    = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are hidden together when its value is null
                // or empty.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                    }
                else
                    {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                        {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                        }
                    }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine
                    = trackInfoView.findViewById(R.id.album_line);
                TextView albumText
                    = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                    }
                else
                    {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                        {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                        }
                    }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine
                    = trackInfoView.findViewById(R.id.year_line);
                TextView yearText
                    = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                    }
                else
                    {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                        {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                        }
                    }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine
                        = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText
                        = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                    }
                else
                    {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                        {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                View descriptionHeading
                        = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine
                    = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText
                    = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                    }
                else
                    {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                        {
                        // The saved scroll is restored only when a description is shown, and it is
                        // posted so it runs after layout.
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        /*
                         * Restore the scroll view position.
                         */
                        final ScrollView
                            scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            {
                            scrollView.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        else if (dialogId == PROGRESS_DIALOG_ID)
            {
            // A live stream fetches stream metadata unless its URL last gave bad HTML. Other items
            // read tags from the asset or file. Without a pending item, a dialog with the saved
            // fields is shown.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
                {
                if (item.type.isLiveStream())
                    {
                    // Skip the download if this URL last returned bad HTML.
                    if (differsFromLastHtml(item.uri))
                        {
                        pendingTrackInfoItem = item;

                        TrackInfoTask.MetadataListener streamListener
                            = new TrackInfoTask.MetadataListener()
                            {
                            // The task knows only the URL, so the callback passes the playlist
                            // item rather than the task's track.
                            @Override
                            public void setMetadata(
                                    AudioItem track,
                                    ShoutcastMetadata metadata)
                                {
                                // The task knows only the URL: the station's title and
                                // description are the playlist item's.
                                showTrackInfo(item, metadata);
                                }
                            };
                        ShoutcastInfoTask shoutcastTask
                            = new ShoutcastInfoTask(streamListener);
                        trackInfoTask
                            = shoutcastTask;

                        // The task runs in the background and its callback goes through
                        // showTrackInfo, which posts UI work back to the main thread.
                        shoutcastTask.execute(new String[] { item.uri });
                        }
                    else
                        {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                else
                    {
                    /*
                     * The callback dismisses the progress dialog and
                     * shows the track info dialog.  The task depends on
                     * whether the audio track is in assets or in a file.
                     */
                    pendingTrackInfoItem = item;
                    TrackInfoTask.MetadataListener fileCallback
                        = new TrackInfoTask.MetadataListener()
                        {
                        @Override
                        public void setMetadata(
                                AudioItem track,
                                ShoutcastMetadata metadata)
                            {
                            showTrackInfo(track, metadata);
                            }
                        };

                    // Assets are opened relative to the playlist folder. Example: folder "audio"
                    // and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset())
                        {
                        AssetInfoTask assetTask
                            = new AssetInfoTask(fileCallback);

                        trackInfoTask
                            = assetTask;
                        try {
                            String fileToGet = item.uri;
                            String prefix = playlist.folder;
                            if (prefix != null && ! "".equals(prefix))
                                {
                                fileToGet = prefix + "/" + fileToGet;
                                }
                            /*
                             * Start the task.
                             */
                            assetTask.execute(
                                    new AssetFileDescriptor[] { getAssets().openFd(fileToGet) });
                            }
                        catch (IOException ex)
                            {
                            // If the asset cannot be opened, a dialog is shown with only the title
                            // and no description.
                            ex.printStackTrace();

                            trackInfoTask
                                = null;
                            pendingTrackInfoItem
                                = null;

                            /*
                             * Update the UI on the main thread.
                             */
                            if (handler != null)
                                {
                                handler.post(new Runnable()
                                    {
                                    @Override
                                    public void run()
                                        {
                                        removeDialog(PROGRESS_DIALOG_ID);

                                        trackInfoTitle = item.title;
                                        trackInfoDescription = "";

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        }
                    else
                        {
                        FileInfoTask fileTask
                            = new FileInfoTask(fileCallback);
                        trackInfoTask
                            = fileTask;
                        fileTask.execute(new String[] { item.uri });
                        }
                    }
                }
            else
                {
                // Without a pending item, for example after recreation, the saved fields are shown
                // with an empty description.
                if (handler != null)
                    {
                    handler.post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            removeDialog(PROGRESS_DIALOG_ID);      // dismiss the progress

                            trackInfoDescription
                                = "";

                            showingTrackInfo
                                = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
            }
        }

    /**
     * @param  url              item URL
     *
     * @return  true if this is not the URL that last returned bad HTML
    */
    private boolean differsFromLastHtml(String url)
        {
        // A null URL counts as the bad one, so it shows empty metadata without a fetch.
        return (url != null && (! url.equals(lastBadHtmlUrl)));
        }

    /*
     * Returns the play-on-prepare setting given to the audio service.
    */
    private boolean getPlayOnPrepareDefault()
        {
        // Fixed at false and passed to the service when the activity first gives it a playlist.
        return false;
        }

    /*
     * Task to check cache status for all tracks in the current playlist
     * and update the cache entries accordingly.
     */
    final
    class CacheStatusTask
            extends AsyncTask
        {
        /*
         * Activity to handle cache status changes.
         */
        Audio198339
            activity;

        /*
         * The arguments are ignored.
         *
         * @return  true if the list view needs to be updated
         */
        @Override
        protected final Object doInBackground(Object[] args)
            {
            // Returns Boolean true when any cache entry changed. It drops persistence for missing
            // files, starts queued downloads, and sets play statuses from the service's state.
            boolean update = false;
            if (activity.playlist != null)
                {
                if (activity.cacheService != null)
                    {
                    String state
                        = Environment.getExternalStorageState();
                    // This is true for read-only media as well; it only requires the storage to be
                    // mounted.
                    boolean mounted = (Environment.MEDIA_MOUNTED.equals(state) ||
                            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                    boolean cachingEnabled
                        = CacheSettings.isEnabled();
                    // With the service bound, each row is checked against the service's current
                    // track. Without it, only the persistence check below runs.
                    if (activity.audioService != null)
                        {
                        boolean isCurrentPlaylist
                            = (activity.playlist.matches(
                                    activity.audioService.getPlaylist()));
                        // Off our list, the current item is AudioItem.empty(), and
                        // isCurrentPlaylist is false anyway, so no row counts as current.
                        AudioItem currentItem
                            = (isCurrentPlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int count
                            = activity.playlist.size();
                        for (int ii = 0; ii < count; ii++)
                            {
                            if (isCancelled())
                                {
                                break;
                                }
                            AudioItem item
                                = activity.playlist.getItem(ii);
                            if (item != null)
                                {
                                String uri
                                    = item.uri;
                                // URLs are compared after normalizeUrl and ignoring case, so two
                                // spellings of the same address mark the same row.
                                boolean isCurrentTrack
                                    = (currentItem != null && item.uri != null &&
                                        currentItem.uri != null &&
                                        (AudioItem.normalizeUrl(item.uri)
                                         .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.uri))));
                                if (activity.cacheService.contains(uri))
                                    {
                                    CacheItem entry
                                        = activity.cacheService.getItem(uri);
                                    // An entry marked persistent loses that mark when storage is
                                    // not mounted or no file exists at its cache path.
                                    if (entry.persistent &&
                                        (! (mounted && (activity.isCachedFile(uri)))))
                                        {
                                        activity.cacheService.setPersistent(uri, false);
                                        update = true;
                                        }
                                    CacheItem.CacheState status = entry.status;
                                    // Queued entries start downloading only when caching is
                                    // enabled and the item is downloadable and not a live stream.
                                    if (cachingEnabled && status == CacheItem.CacheState.QUEUED)
                                        {
                                        if (item.isDownloadable() && (! item.type.isLiveStream()))
                                            {
                                            activity.cacheService.downloadAudio(
                                                            item.uri, false, false);
                                            }
                                        }
                                    else if ((status == CacheItem.CacheState.PLAYING ||
                                              status == CacheItem.CacheState.STREAMING) &&
                                             (! (isCurrentPlaylist && isCurrentTrack)))
                                        {
                                        activity.cacheService.setStatus(
                                                    uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                        }
                                    }
                                // The current track is set to STREAMING, PLAYING or PAUSED on
                                // every run, so a run during playback always reports a change.
                                if (isCurrentPlaylist && isCurrentTrack)
                                    {
                                    if (activity.audioService.isPlaying())
                                        {
                                        if (activity.audioService.isStreaming())
                                            {
                                            activity.cacheService.setStatus(
                                                        uri, CacheItem.CacheState.STREAMING);
                                            update = true;
                                            }
                                        else
                                            {
                                            activity.cacheService.setStatus(
                                                        uri, CacheItem.CacheState.PLAYING);
                                            update = true;
                                            }
                                        }
                                    else if (activity.audioService.isPaused())
                                        {
                                        activity.cacheService.setStatus(
                                                    uri, CacheItem.CacheState.PAUSED);
                                        update = true;
                                        }
                                    }
                                }
                            }
                        }
                    else
                        {
                        int count
                            = activity.playlist.size();
                        for (int ii = 0; ii < count; ii++)
                            {
                            if (isCancelled())
                                {
                                break;
                                }
                            AudioItem item
                                = activity.playlist.getItem(ii);
                            if (item != null)
                                {
                                String uri = item.uri;
                                if (activity.cacheService.contains(uri))
                                    {
                                    CacheItem entry
                                        = activity.cacheService.getItem(uri);
                                    if (entry.persistent &&
                                        (! (mounted && activity.isCachedFile(uri))))
                                        {
                                        activity.cacheService.setPersistent(uri, false);
                                        update = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                else if (activity.playlist != null)
                    {
                    }
                }
            return update;
            }

        /**
         * Left empty; a cancelled task posts nothing.
         */
        @Override
        protected final void onCancelled()
            {
            }

        @Override
        protected final void onPostExecute(Object result)
            {
            // Runs on the main thread. A cancelled task or an unchanged list skips the redraw.
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed)
                {
                if (activity.recyclerView != null)
                    {
                    RecyclerView.Adapter
                        adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } // end CacheStatusTask
    } // end public class Audio198339
