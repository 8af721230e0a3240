/*
 * Runs an audio player screen for one fixed playlist: it builds or loads the playlist, lists it in
 * a RecyclerView and sends play, pause, stop, seek and skip commands to a bound AudioService,
 * mirroring that service's state in the controls. Loading, expanding and saving go to
 * Audio520445_PlaylistManager as intents and come back as local broadcasts, as do playback events
 * from the service. A bound AudioCacheService tracks downloaded tracks, and CacheSyncTask
 * reconciles its entries after each bind. Track menus set system sounds through a permission
 * chain, share, download, and show track info fetched by background tasks. Binding and receiver
 * registration happen in onStart and are undone in onStop.
 */
package com.calbelix.band.pharis;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.calbelix.band.pharis.CacheItem.CacheState;
import com.calbelix.band.pharis.Playlist.RepeatMode;
import com.calbelix.band.pharis.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the track click and track menu
 * listener for PlaylistAdapter, which receives this activity when refreshPlaylistView creates it.
 */
public class Audio520445 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate by matching
     * class names. It stays -1 when no entry matches, and is then passed as is to ActivityNames
     * when default share text is built.
     */
    int activityIndex = -1;

    private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();

    /**
     * Both hold -1 while no system sound request is pending. Otherwise they remember the menu
     * group (1 ringtone, 2 notification, 3 alarm) and the track index across the settings screen
     * and the permission prompt, so onActivityResult and onRequestPermissionsResult can finish the
     * request. Each refusal, cancel or completion resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, prev and next buttons and the time and title texts.
     * applyThemeColors replaces this starting value when a primary color is passed or the toolbar
     * theme attribute resolves, and it also seeds iconColor.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Set from onToolbarSwatchReady and applied there as the background of the controls layout.
     */
    private int controlsBackgroundColor;

    /**
     * Tint for the shuffle and repeat indicators in their inactive states. applyThemeColors sets
     * it to accentColor and then to the theme's secondary color when a toolbar theme exists.
     */
    private int iconColor = 0xdfffffff;

    /**
     * Set by playerConnection once bound and cleared in onDestroy. Most methods check it for null
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * serviceBindRequested stays true from the bindService call onward, so onStart does not bind a
     * second time while the connection is still pending. onStop clears both so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the track context menu entries and the toolbar share action. onCreateTrackMenu
     * and onContextItemSelected both check them, so a disabled entry is neither shown nor acted
     * on, and onCreateOptionsMenu removes the share action when it is off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Visibility the blink runnable applies next to the current time view; it flips on each run,
     * so consecutive runs alternate between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted by the
     * lookup listeners and showTrackInfo run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set up in onCreate. The layout manager's first fully visible position is what
     * savePlaybackState stores as listIndex and refreshPlaylistView scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced when the manager broadcasts a loaded or expanded playlist, and by the service's own
     * copy in onServiceConnected when the two match.
     */
    private Playlist playlist;        /* Current playlist */
    /**
     * Track to start once both the playlist and the service are ready, read from the AutoPlayTrack
     * extra; -1 means none. It is consumed by onServiceConnected or refreshPlaylistView, whichever
     * first sees both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the playlist comes from the manager rather than straight from the resource arrays.
     * It decides how onCreate gets the playlist, whether onRestart checks it again and whether
     * onStop saves it, and it survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;

    /**
     * Refreshes the seek bar and current time once, then reposts itself every 1000 ms for as long
     * as the service reports playing; once playback stops the chain ends by itself and
     * updatePlayerUi starts it again. A position of -1 means the service has none, and the time
     * text then falls back to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. These strings are what onPrepareDialog shows, each section hidden
     * when its string is empty, and they are saved and restored with the instance state so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is in progress and the task doing it. Both are cleared when a result
     * or an error arrives, when the progress dialog is cancelled and in onDestroy; a restored item
     * makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackInfoItem;
    InfoTask pendingInfoTask;
    /**
     * Compared with a track url by isNewBadHtml to decide whether a live stream lookup is started.
     * Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * refreshAnimating records a refresh animation asked for before the refresh menu item existed,
     * so onCreateOptionsMenu can start it then. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * Reads REPEAT_MODE from the shared app preferences, defaulting to OFF when the key is
     * missing. Enum.valueOf either returns a constant or throws, so the fallback chain below
     * (playlist, then service, then OFF) runs only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            // Get the repeat mode stored in preferences.
            String savedRepeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        if (repeatMode == null) {
            // Use the repeat mode in the loaded playlist, if it exists.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getSavedRepeatMode for the PLAYLIST_MODE key, which defaults to SEQUENTIAL; a stored
     * name that is not a ShuffleMode constant makes valueOf throw instead of falling back.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            // Get the playlist mode stored in preferences.
            String savedShuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }

        if (shuffleMode == null) {
            // Use the playlist mode in the loaded playlist, if it exists.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its playback state name and
     * current index, in this activity's own preferences, which are separate from the app
     * preferences that hold the modes. onPause and the refresh action call it so
     * refreshPlaylistView can scroll back to listIndex after a reload.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // When no row is fully visible, for example in an empty list, NO_POSITION is stored as
            // 0 so the later scrollToPosition gets a valid index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes before returning, so the position is stored before a refresh
                    // that follows it starts reloading the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this one. The receivers, the
     * seek bar and the prev and next buttons use it to tell whether service events and commands
     * concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API level 23 (M) writing system settings needs no runtime grant, so the check passes
     * there and the system sound chain goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Last text given to setTrackTitleText. It is compared with the no_track string to decide
     * whether a stopped player's title is blanked or refreshed, and it is saved across recreation.
     */
    private String statusText;
    /**
     * These views are looked up lazily by the setters and cleared in onStop and playTrack, so the
     * next setter finds them again in the current layout.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;

    private int displayRotation = -1;

    /**
     * Registered for the service broadcasts in onStart and unregistered in onStop. State changes
     * switch the play and pause buttons, the seek bar and the blinking; position changes move the
     * seek bar; text changes set the title; errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Respond to broadcasts from the service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events about another playlist playing in the same service are dropped here so they
            // don't overwrite this screen's controls.
            if (!isPlayingThisPlaylist()) {
                // Not my broadcast.
                return;
            }

            if ("com.calbelix.band.pharis.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.calbelix.band.pharis.extra.STATE");
                intent.getIntExtra("com.calbelix.band.pharis.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name, since Enum.valueOf throws for
                // null or unknown names. Preparing and Stopped both reset the position to 0:00,
                // Playing reloads the whole player UI, and Paused starts the blinking time
                // display.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar field is cleared in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows show each track's playback state, so the whole list is redrawn after any
                // state change.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            } else if ("com.calbelix.band.pharis.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when missing, which moves the bar to
                    // the start.
                    int seekPosition = intent.getIntExtra("com.calbelix.band.pharis.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.calbelix.band.pharis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.calbelix.band.pharis.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as no_track. A non-empty text is still blanked
                // when the player is stopped and the title isn't already no_track, matching the
                // Stopped case above: text X arriving while stopped with title Y leaves an empty
                // title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.calbelix.band.pharis.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.calbelix.band.pharis.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.calbelix.band.pharis.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Respond to broadcasts from external services
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.calbelix.band.pharis.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calbelix.band.pharis.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the current one with
     * the saved repeat and shuffle modes applied, is synced into the service and shown in the
     * list, and a loaded one is also saved back; a failed load falls back to expanding, and an
     * expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Respond to broadcasts from external services
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // held nothing or the old playlist; only then is the new list forced into the
                // service below, and a service holding some other playlist keeps it.
                boolean servicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio520445_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The saved modes override whatever modes the loaded file carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list is refreshed so the new playlist already points at the
                    // track the service is playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Written back so the applied modes and current index persist in the playlist
                    // file.
                    savePlaylist();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A paused player makes the current time blink again, as it does after
                    // binding.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is built from the resource arrays
                // through an expansion.
                expandPlaylist();
            } else if ("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio520445_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation started by expandPlaylist is stopped whether or not a playlist
                // came back.
                stopRefreshAnimation();
            } else if ("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.calbelix.band.pharis.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only an expansion error has
                    // a visible effect here, ending the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A null receiver field means unregistered, which is how onStart knows to create and register
     * a new one; onStop unregisters and nulls each.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * audioCacheService and cacheServiceBound are set by cacheConnection, and cacheSyncTask is the
     * reconciliation run started on each cache bind and cancelled in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheRequest pendingCacheRequest;
    private CacheSyncTask cacheSyncTask;

    /**
     * The order matters: the service is stored first, then the controls are synced, then the
     * playlist is handed over or adopted, and auto-play runs last, because playTrack needs both
     * the bound service and the final playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks receives this playlist with auto start switched
                // off, so the handover alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Make the audio service playlist the current playlist since both could be saved in different states.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter is pointed at the adopted object so the rows and clicks use the
                    // same playlist instance as the service.
                    PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over pendingAutoPlay, and both are cleared
                // so a later rebind does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Runs on every bind so the indicators match the saved modes even when no playlist
            // exists yet.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until a new
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On bind, points the cache service at the shared cache file, asks AudioCacheLoader to merge
     * this activity's own cache file into it, and then starts a CacheSyncTask to bring the item
     * states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Switch the cache service to the shared cache file, saving the one in use.
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            // The second argument is true only when no file was open before: the
                            // entries of the unnamed map are merged into the shared file.
                            cacheService.switchToFile(cacheFilename, true);
                        } else {
                            // The map of the file in use is stored and written to disk before
                            // switching, so its entries are kept.
                            AudioCacheService.putCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.switchToFile(cacheFilename, false);
                        }
                    }
                } else {
                    // With no map loaded yet the service simply opens the shared file.
                    cacheService.switchToFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            String activityCacheFilename = "Audio520445_cache.dat";
            // A merge is started only when the file was not marked as gone by an earlier merge,
            // and when it is not the one already open. This keeps repeated binds from starting
            // duplicate merges.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFilename)) {
                // The merge runs in AudioCacheLoader, started through the cache service's context;
                // MERGE_AND_DELETE is set so the activity file is merged and then deleted.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.calbelix.band.pharis.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.calbelix.band.pharis.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Pairs with the cancel in onStop, so a sync runs once per bind of the cache service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio520445.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending cache request is dropped along with the connection it needed.
            pendingCacheRequest = null;
        }
    };

    /**
     * Shared formatter for positions and durations, used by updatePlayerUi and the seek bar
     * listener.
     */
    static String formatTime(int seconds) {
        return TimeFormat.format(seconds);
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts. setSystemSound is only called
     * with the ringtone, notification and alarm types, so any other value throws.
     */
    private String getSoundTypeLabel(int type) {
        int typeLabel;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                // Error
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeLabel);
    }

    /**
     * Ignores null or empty messages, so callers can pass an optional text, such as the null
     * message the options menu uses, without checking it.
     */
    private void showToast(String message) {
        if ((message != null) && message.length() > 0) {
            if (toast == null) {
                // Create the toast the first time to use it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so the no_track comparisons and the saved
     * instance state see what was asked for even when the view isn't found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the listening_to message for an item: the title, then whichever of album, artist and
     * year are non-empty in parentheses separated by commas, then the url when the item asks for
     * it. For example title Song, empty album, artist Ann and year 1999 give Song (Ann, 1999).
     * Without a title the url alone is used, and a null item gives an empty text; the text is
     * wrapped in listening_to in every case.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                if (validAlbum || validArtist || validYear) {
                    text = title;
                    text += " (";

                    if (validAlbum) {
                        text += album;
                        if (validArtist) {
                            text += ", " + artist;
                        }
                        if (validYear) {
                            text += ", " + year;
                        }
                    } else if (validArtist) {
                        text += artist;
                        if (validYear) {
                            text += ", " + year;
                        }
                    } else if (validYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }
                if (item.shouldShowUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Row click from the adapter; negative indexes are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    /**
     * Each entry uses its menu group as the action and the track index as its item id, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Nothing is added for an invalid index or a missing playlist, and a null item still
     * gets the other entries under a generic header.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // Devices without a phone radio get no ringtone entry.
                if (hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A null TelephonyManager counts as having phone service, so only a reported phone type of
     * NONE rules ringtones out.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // If the PhoneType is none, then this is a wi-fi device without phone service.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view as the progress indicator. refreshAnimating is cleared once
     * it is shown and set when it has to wait, and onCreateOptionsMenu calls back here when it
     * finds the flag set.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshAnimating = false;
        } else {
            // The menu item is not ready yet; start when the options menu is created.
            refreshAnimating = true;
        }
    }

    /**
     * Clears the flag even when the menu item is missing, so a later menu creation does not start
     * an animation that is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling both when
     * switching to SHUFFLE. The service copy takes this playlist's order when copyShuffleOrder
     * allows it, so both walk the tracks the same way; otherwise it shuffles on its own. The mode
     * is then stored under PLAYLIST_MODE, which getSavedShuffleMode reads.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String modeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (!copyShuffleOrder(servicePlaylist, playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * Pushes the mode to the service first and then to this playlist, updates the indicator and
     * stores the mode under REPEAT_MODE. A null or empty message shows no toast, which is what the
     * options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatMessage != null && repeatMessage.length() > 0) {
            showToast(repeatMessage);
        }
    }

    /**
     * Named preferences used for the shuffle and repeat modes, separate from getPreferences in
     * savePlaybackState, which is scoped to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.calbelix.band.pharis.AudioActivity", MODE_PRIVATE);
    }

    private MenuItem refreshMenuItem;

    /**
     * SHUFFLE only retints the current icon with the accent color; the other cases also reset the
     * drawable to the shuffle icon and use the plain icon color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the accent color, ALL_TRACKS uses the accent on
     * the normal repeat icon, and OFF or anything else uses the plain icon color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * First step where the write-settings grant is missing: it remembers the request, asks the
     * user, and opens the system settings screen for this package with request code 50, which
     * onActivityResult uses to resume with the storage permission step. Declining or cancelling
     * clears the pending request.
     */
    private void setRingtoneWithSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String dialogMessage = getString(R.string.write_settings_permission_request);

        showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.calbelix.band.pharis"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument and treats
     * anything other than positive as a refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        // The cancel button uses the same click listener.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step. When WRITE_EXTERNAL_STORAGE is already granted, the request code (1 ringtone, 2
     * notification, 3 alarm) picks the sound type and the pending fields are reset here; otherwise
     * the permission is requested with that same code so onRequestPermissionsResult can map it
     * back, and the dialog listeners or the permission result reset the fields.
     */
    private void setRingtoneWithStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then ask again for the external storage permission.
                String dialogMessage = getString(R.string.file_save_permission_request);

                showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds the requestCode stored above,
                                // so the result arrives with the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio520445.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed. Request permission immediately.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission was already granted, continue with operation.
            switch (requestCode) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the item is a live stream, or a ringtone is asked for on a device without phone service.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and does
     * the copy and the setting.
     */
    private void setSystemSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The file can be copied.
            AudioItem selectedAudio = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedAudio = playlist.getItem(trackIndex);
                }

                if (selectedAudio != null) {
                    if (selectedAudio.streamInfo.isLive()) {
                        // Cannot set an audio stream as a system sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // No phone service means there is no ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service that will copy the track to the storage and set the system sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.calbelix.band.pharis.SetRingtoneService.AUDIO_ITEM", selectedAudio);
                        intent.putExtra("com.calbelix.band.pharis.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calbelix.band.pharis.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage available so the file cannot be copied.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the order was copied. A target with no items takes any order; otherwise
     * the sizes must match, so a 5-entry order copies onto a 5-track list but not onto a 4-track
     * one, and the caller then shuffles the target itself. A new list is made so the two playlists
     * do not share one order list.
     */
    private boolean copyShuffleOrder(Playlist toPlaylist, Playlist fromPlaylist) {
        // Copy the 'fromPlaylist' shuffle order if it is similar to the 'toPlaylist'
        boolean copied = false;

        if (toPlaylist != null && fromPlaylist != null && fromPlaylist.shuffleOrder != null) {
            if (toPlaylist.items == null || toPlaylist.items.size() == 0 ||
                    fromPlaylist.shuffleOrder.size() == toPlaylist.items.size()) {
                toPlaylist.shuffleOrder = new ArrayList<>(fromPlaylist.shuffleOrder);
                copied = true;
            }
        }

        return copied;
    }

    /**
     * Hands a new playlist to the service while keeping its place. When the service holds a
     * different playlist that matches the new one, the current index carries over: the service
     * playlist's index if it still holds the playing item, else the first item equal to the
     * playing one, else the first with the same url ignoring case. A service playlist that doesn't
     * match makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Find the currently playing track in the new playlist if playing.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                Playlist currentPlaylist = playlist;

                // Skipped when the service already holds this same playlist, since there is no
                // index to move.
                if (currentPlaylist != serviceList && !serviceList.equals(currentPlaylist)) {
                    // The playlist changed. Restore the original playlist position.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // For example, if index 2 of the service playlist is the playing track, 2 is
                    // kept; if that item differs from the playing one, the searches below choose
                    // the index instead.
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        // Look for the audioService's current track in the playlist.
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;

                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                // Not found. Look for the same url.
                                String url = item.url;

                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 from failed searches leaves the new playlist's own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's state is copied onto the new playlist so its rows show the current
                // playback.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, so an idle service receives the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the player controls. Play, pause and stop go to the service as intents using its own
     * action names; prev and next go to the service only when it is playing this playlist, and
     * otherwise move this playlist's current index and redraw the rows. The indicators flip the
     * saved shuffle mode or step the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        // view is the button that received the click because this activity is the onClickListener.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // This playlist becomes the service's playlist before the play intent is sent,
                    // so Play starts this screen's list at its current index, or at 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.calbelix.band.pharis.extra.TRACK_INDEX", trackIndex);

                    playIntent.putExtra("com.calbelix.band.pharis.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Forwarding only when the service holds this playlist keeps a skip here from
                // moving a different playlist that the service is playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The audio service is not playing this playlist. Update the playlist here.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The audio service is not playing this playlist. Update the playlist here.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The choice reads the saved preference, which is also what the indicator was
                // drawn from.
                if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    // The mode was Sequential. Switch to Shuffle.
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // The mode was Shuffle. Switch to Sequential.
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // The mode was Off. Switch to One.
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // The mode was One. Switch to All.
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // The mode was All. Switch to Off.
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the track info fields from a finished lookup and swaps the progress dialog (3) for the
     * info dialog (2) on the handler's thread. With metadata, the stream title is appended two
     * line breaks below the item title, so A and B give A, a blank line, then B, and the stream
     * section lists online status, current of total listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are cleared, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem playingItem, final TrackMetadata metadata) {
        // Cleared at once, so cancelling the progress dialog afterwards no longer reaches a task
        // that has finished.
        pendingInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description = "";

                    // Metadata counts as none when it is null or is the very object
                    // TrackMetadata.empty() returns, since the comparison is by reference.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = playingItem.title;
                    } else {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getTitle().length() > 0) {
                            trackTitle = playingItem.title + newline + newline + metadata.getTitle();
                        } else {
                            trackTitle = playingItem.title;
                        }

                        int status = metadata.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        description = getString(status) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.totalListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackShoutcast = description;

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = playingItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(playingItem.url);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; for a live stream a false result
     * skips the network lookup and shows the item's own info.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    /**
     * The item id carries the track index and the group id the action, as set up in
     * onCreateTrackMenu; an id of -1 or an unknown group goes to the superclass. The three system
     * sound groups check the write-settings grant and enter the permission chain at the matching
     * step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The ringtone menu item was selected.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(1, trackIndex);
                        } else {
                            setRingtoneWithSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // The notification menu item was selected.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(2, trackIndex);
                        } else {
                            setRingtoneWithSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // The alarm menu item was selected.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(3, trackIndex);
                        } else {
                            setRingtoneWithSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // The share menu item was selected.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem selectedAudio = playlist.getItem(trackIndex);

                            if (selectedAudio != null) {
                                String text = formatNowPlaying(selectedAudio);

                                if (text.length() == 0) {
                                    // Without any text, use a default message.
                                    text = Audio520445.this.getString(R.string.listening_to,
                                            ActivityNames.getActivityName(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio520445.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                Audio520445.this.startActivity(intent);
                            }

                        } else {
                            Toast.makeText(Audio520445.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    // Show the track information dialog; the progress dialog starts the lookup.
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null) {
                            selectedAudio.streamInfo.isLive();
                            pendingTrackInfoItem = selectedAudio;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.streamInfo.isLive()) {
                            // Download then play: a PendingIntent wrapping a PLAY intent for the
                            // service, carrying track index, playlist id, manager prefix, title
                            // and a second PendingIntent that reloads the playlist file, is handed
                            // to the cache service to fire. Each PendingIntent takes its own
                            // request code from RequestCodes.next(), so one does not replace the
                            // other. Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            int pendingIntentRequestCode = RequestCodes.next();
                            Playlist trackList = playlist;
                            String autoPlayTitle = selectedAudio.title;

                            // The play intent is sent by the cache service once the download allows playing.
                            Intent playIntent = new Intent("com.calbelix.band.pharis.audio.action.PLAY", null, this,
                                    AudioService.class);

                            playIntent.putExtra("com.calbelix.band.pharis.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.calbelix.band.pharis.extra.PLAYER_TYPE", 0);
                            if (trackList != null) {
                                playIntent.putExtra("com.calbelix.band.pharis.extra.PLAYLIST_ID", trackList.playlistId);
                            }
                            playIntent.putExtra("com.calbelix.band.pharis.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio520445_PlaylistManager.getPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                playIntent.putExtra("com.calbelix.band.pharis.extra.TITLE", autoPlayTitle);
                            }
                            Intent loadIntent = Audio520445_PlaylistManager.createLoadIntent(this,
                                    "Audio520445_playlist.json");

                            // Save the load intent that the AudioService will run to reload the playlist.
                            playIntent.putExtra("com.calbelix.band.pharis.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    pendingIntentRequestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // Send a download request with the play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedAudio.url, false, true, autoPlayIntent);
                                } else {
                                    // Start the service with the download request.
                                    Intent downloadIntent =
                                            new Intent("com.calbelix.band.pharis.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.calbelix.band.pharis.extra.FROM_URI", selectedAudio.url);
                                    downloadIntent.putExtra("com.calbelix.band.pharis.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.calbelix.band.pharis.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        // Queues a plain download for cacheable, non-live items; without a bound
                        // cache service the DOWNLOAD intent starts it with AUTOPLAY false.
                        if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.streamInfo.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedAudio.url);
                            } else {
                                // Start the service. It should start downloading.
                                Intent downloadIntent =
                                        new Intent("com.calbelix.band.pharis.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.calbelix.band.pharis.extra.FROM_URI", selectedAudio.url);
                                downloadIntent.putExtra("com.calbelix.band.pharis.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancels a download only while the item is QUEUED or DOWNLOADING, and only
                    // with a bound cache service; FileDownloader gets the url, the current time
                    // and the cache file name in use.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null) {
                            AudioCacheService service = audioCacheService;
                            String originalUrl = selectedAudio.url;

                            if (service.cacheMap != null && originalUrl != null && originalUrl.length() > 0) {
                                CacheState cacheState = service.cacheMap.getState(originalUrl);

                                if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                                    Intent actionCancel =
                                            new Intent("com.calbelix.band.pharis.FileDownloader.action.CANCEL", null,
                                                    service.getApplicationContext(), FileDownloader.class);

                                    actionCancel.putExtra("com.calbelix.band.pharis.extra.FROM_URI", originalUrl);
                                    actionCancel.putExtra("com.calbelix.band.pharis.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    actionCancel.putExtra("com.calbelix.band.pharis.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);

                                    service.startService(actionCancel);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    // The play menu item was selected.
                    playTrack(trackIndex);
                    break;
                case 15:
                    // The play media menu item was selected.
                    playTrack(trackIndex);
                    break;
                case 16:
                    // The pause menu item was selected.
                    if (audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case 17:
                    // The stop menu item was selected.
                    if (audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case 18:
                    // The restart menu item was selected.
                    boolean handled = false;

                    // Restart seeks the player to 0 when this playlist is in the service, and in
                    // each handled case resets the stored progress of the track's url in the cache
                    // service to 0. Rows are redrawn only when one of these ran.
                    if (audioService != null && playlist != null) {
                        if ((playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex))) {
                            handled = true;

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            handled = true;

                            audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(trackIndex);

                        if (selectedAudio != null) {
                            // Deletes the cached file for the track url, directly when bound or
                            // through a DELETE intent that starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedAudio.url);
                            } else {
                                // The cache service deletes the file once it is started.
                                Intent deleteIntent =
                                        new Intent("com.calbelix.band.pharis.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.calbelix.band.pharis.extra.FROM_URI", selectedAudio.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Moves the playlist to the index, checks that the adapter's playlist has an item there, then
     * makes this playlist the service's, sends PLAY with the index and binds if needed. Nothing is
     * sent when the adapter has no item at that index or no service is set yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Set the playlist location.
            playlist.setCurrentIndex(trackIndex);
        }
        // Find the item to play in the list adapter's playlist.
        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playItem = null;

        if (listAdapter != null && listAdapter.playlist != null) {
            playItem = listAdapter.playlist.getItem(trackIndex);
        }

        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.calbelix.band.pharis.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Reset the trackTitleView so it will be refreshed.
            trackTitleView = null;

            // When not bound, the PLAY intent is reused for binding and onServiceConnected
            // refreshes the UI; when bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with loadWhenOlderThan as the maximum age
     * extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long loadWhenOlderThan) {
        Intent actionLoad = new Intent("com.calbelix.band.pharis.Audio520445.PlaylistManager.action.LOAD", null, this,
                Audio520445_PlaylistManager.class);

        actionLoad.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.FILENAME", "Audio520445_playlist.json");
        actionLoad.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.MAX_AGE_MILLISECS", loadWhenOlderThan);

        startService(actionLoad);
    }

    /**
     * Registers a new playlist carrying this screen's id, saved modes and owner class as the
     * manager's current one, then asks the manager to expand it from the four resource arrays and
     * save the result to the playlist file. The refresh animation runs until PLAYLIST_EXPANDED or
     * an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent actionExpand = new Intent("com.calbelix.band.pharis.Audio520445.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio520445_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistId = "Audio520445/playlist_960002_833090_520445";
        builder.refreshPolicy = Playlist.RefreshPolicy.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio520445_PlaylistManager.setCurrentPlaylist(builder.build());
        actionExpand.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio520445_track_files);
        actionExpand.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio520445_track_titles);
        actionExpand.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio520445_track_descriptions);
        actionExpand.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio520445_track_types);
        actionExpand.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.FILENAME", "Audio520445_playlist.json");
        actionExpand.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionExpand);

        startRefreshAnimation();
    }

    /**
     * The playlist is registered as the manager's current one before the SAVE intent is sent, so
     * the manager has it when the save runs.
     */
    private void savePlaylist() {
        Intent actionSave = new Intent("com.calbelix.band.pharis.Audio520445.PlaylistManager.action.SAVE", null, this,
                Audio520445_PlaylistManager.class);

        actionSave.putExtra("com.calbelix.band.pharis.PlaylistManager.extra.FILENAME", "Audio520445_playlist.json");
        Audio520445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionSave);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved
     * listIndex, then runs any pending auto-play once both playlist and service exist. Auto-play
     * starts only when the service reports active, or is paused on another playlist, and the
     * request is consumed either way so it runs once; without a service it waits for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio520445.this, Audio520445.this, this, playlist));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        AudioService service = audioService;

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(service.getPlaylist());

                if (service.isActive() || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.matches(service.getPlaylist());

                if (service.isActive() || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls from the ViewStub, wires the buttons, finds this activity's index,
     * restores the track info and refresh state, then gets the playlist. An expandable playlist is
     * requested from the manager and arrives by broadcast, while a fixed one is built from the
     * resource arrays at once. If the manager is already loading or expanding, nothing new is
     * requested and that operation's broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio520445_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Every row has the same size, so the list does not measure itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // For example, with package com.calbelix.band.pharis and an array entry Audio520445, the
        // combined name matches this class and that entry's position becomes activityIndex; no
        // match leaves -1.
        if (activityIndex == -1) {
            final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String basePrefix = getPackageName() + ".";
            int classIndex = -1;

            // Look through all the class names and compare with the current activity class name.
            for (int i = 0, length = classNames.length; i < length; ++i) {
                String combinedClassName = basePrefix + classNames[i];

                if (activityClassName.equals(combinedClassName)) {
                    classIndex = i;
                    break;
                }
            }

            activityIndex = classIndex;
        }

        boolean trackInfoPending = false;

        if (save != null) {
            // The activity was created previously.
            showingTrackInfo = save.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Keys match those written in onSaveInstanceState; the item of an unfinished lookup
            // also counts as pending track info.
            lastBadHtml = save.getString("LastBad7Html");
            pendingTrackInfoItem = save.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = save.getString("TrackInfoTitle");
            trackAlbum = save.getString("TrackInfoAlbum");
            trackArtist = save.getString("TrackInfoArtist");
            trackYear = save.getString("TrackInfoYear");
            trackShoutcast = save.getString("TrackInfoShoutcast");
            trackDescription = save.getString("TrackInfoDescription");
            trackInfoScrollY = save.getInt("TrackInfoScrollY", 0);

            statusText = save.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restoring these lets onCreateOptionsMenu keep the refresh item and restart its
            // animation after recreation.
            refreshAnimating = save.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = save.getBoolean("NeedRefreshAction");
            playlistExpandable = save.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();

        if (activityIntent != null) {
            // AutoPlayTrack defaults to -1, meaning no track starts automatically.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Audio520445_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                // The playlist can be expanded.
                needRefreshAction = true;
                boolean ignoreExisting = showingTrackInfo || trackInfoPending;
                // A saved playlist older than a day is treated as too old by the manager.
                long refreshAfterDelay = DateUtils.DAY_IN_MILLIS;

                // With track info showing or pending, the maximum age sent to the manager is 0
                // instead of a day.
                refreshAfterDelay = ignoreExisting ? 0 : refreshAfterDelay;

                loadPlaylist(refreshAfterDelay);

                // Wait until the load-action is received.
            } else {
                // Load the playlist from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.playlistId = "Audio520445/playlist_960002_833090_520445";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;

                Resources resources = getResources();

                builder.setTracks(resources.getStringArray(R.array.Audio520445_track_files),
                    resources.getStringArray(R.array.Audio520445_track_titles),
                    resources.getStringArray(R.array.Audio520445_track_descriptions),
                    resources.getStringArray(R.array.Audio520445_track_types));
                builder.refreshPolicy = Playlist.RefreshPolicy.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (save == null) {
                // On a fresh start during a running manager operation, expandability is computed
                // here; after recreation the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion already in progress keeps its refresh animation, which waits for the
            // menu item if needed.
            if (Audio520445_PlaylistManager.isCurrentlyExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        // The ad goes into contentAdLayout; onDelayedAdLoad loads it again into the same layout.
        AdHelper.loadAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A primaryColor of -1 takes the accent from the toolbar theme's primary color when that theme
     * attribute resolves, otherwise keeps the current accent. iconColor starts equal to the accent
     * and becomes the theme's secondary color, computed against the accent, when the theme exists.
     * The controls are then tinted: accent for buttons and texts, iconColor for the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(Audio520445.this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                // The accent color uses the toolbar theme's primary color.
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = primaryColor;
        }

        // The icon color defaults to the accent color.
        this.iconColor = this.accentColor;

        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(Audio520445.this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
            }
        }

        // Update the UI elements.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 leaves the controls background as it was; primaryColor is forwarded, so a
     * -1 there falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Shows share as a permanent action or removes it, and keeps the refresh item only when
     * needRefreshAction is set. Holding the item reference is what lets startRefreshAnimation run,
     * and a request made before the menu existed is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                int resId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(resId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int resId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(resId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Items that set isHandled return true and the rest go to the superclass; the repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                isHandled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                isHandled = true;

                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    isHandled = true;

                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    isHandled = true;

                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    isHandled = true;

                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.share:
                {
                    isHandled = true;

                    // The share menu item was clicked. Share the current audio.
                    String text = "";

                    // While the service has media, its now-playing text (unless it equals the
                    // no_track text) plus an optional url is shared; otherwise this playlist's
                    // current item is formatted. An empty result falls back to a message naming
                    // this activity.
                    if (audioService != null && audioService.hasMedia()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                                !nowPlayingText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            // If the playing track url is to be shown, append it to the message.
                            if (audioItem.shouldShowUrl()) {
                                if (text.length() > 0) {
                                    text += " ";
                                }
                                text += audioItem.url;
                            }
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = formatNowPlaying(audioItem);
                        }
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                ActivityNames.getActivityName(this, activityIndex));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(intent);
                }

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                isHandled = true;

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            default:
                break;
        }

        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by setRingtoneWithSettingsPermission.
     * With the grant now present and a request remembered, the chain continues with the storage
     * step; without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from the write settings screen.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position on every pause. retainingInstance is reset here and set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Maps request codes 1, 2 and 3 back to ringtone, notification and alarm and sets the sound
     * for the remembered track when the first permission was granted; other codes go to the
     * superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked again on restart. An expanded but unsaved playlist
        // is expanded again, and a saved one is reloaded if it is older than a day.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio520445_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the dialog only while
     * it is showing, so a hidden dialog keeps the last offset stored in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);

        if (pendingTrackInfoItem != null) {
            instance.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        instance.putString("LastBad7Html", lastBadHtml);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instance.putString("TrackInfoTitle", trackTitle);
        instance.putString("TrackInfoAlbum", trackAlbum);
        instance.putString("TrackInfoArtist", trackArtist);
        instance.putString("TrackInfoYear", trackYear);
        instance.putString("TrackInfoShoutcast", trackShoutcast);
        instance.putString("TrackInfoDescription", trackDescription);

        instance.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        instance.putBoolean("NeedRefreshAction", needRefreshAction);

        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dialog 2 is the track info dialog, whose OK and cancel mark it closed; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the pending lookup. Dialog 3 is removed
     * rather than dismissed, so the next showDialog(3) builds a new one and onPrepareDialog starts
     * its lookup.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog returnDialog = null;

        switch (id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                returnDialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Progress dialog while the track info is fetched.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                returnDialog = pd;
                break;
            default:
                returnDialog = super.onCreateDialog(id);
                break;
        }

        return returnDialog;
    }

    /**
     * For dialog 2, fills the title and shows each of artist, album, year, stream and description
     * with its heading and divider only when the value is non-empty. For dialog 3, starts the
     * lookup for pendingTrackInfoItem: live streams use UrlInfoTask, local assets FileInfoTask on
     * an opened asset descriptor, anything else RemoteFileInfoTask; each path ends in
     * showTrackInfo or in dialog 2 showing the item's own title and description.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String titleText = null;

                    // A missing title shows the track_has_no_title text rather than an empty line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText = trackTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                valueView = trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                valueView = trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                valueView = trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The live stream error path reports the stream as offline; the other paths leave the
            // stream section empty.
            final AudioItem playingItem = pendingTrackInfoItem;

            if (playingItem != null) {
                if (playingItem.streamInfo.isLive()) {
                    if (isNewBadHtml(playingItem.url)) {
                        // Set the playing item and then start the task to get the url metadata.
                        pendingTrackInfoItem = playingItem;

                        InfoTask.Listener listener = new InfoTask.Listener() {
                            @Override
                            public void onError(final AudioItem errorItem) {
                                pendingInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackTitle = errorItem.title;
                                            trackShoutcast = getString(R.string.metadata_status_offline);
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackDescription = errorItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);

                                            isNewBadHtml(errorItem.url);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResult(AudioItem item, TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        UrlInfoTask task = new UrlInfoTask(listener, playingItem);
                        pendingInfoTask = task;
                        task.execute(playingItem.url);
                    } else {
                        // No new information so just show what we have.
                        showTrackInfo(playingItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = playingItem;

                    InfoTask.Listener listener = new InfoTask.Listener() {
                        @Override
                        public void onError(final AudioItem errorItem) {
                            pendingInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackTitle = errorItem.title;
                                        trackShoutcast = "";

                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackDescription = errorItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);

                                        isNewBadHtml(errorItem.url);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResult(AudioItem item, TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (playingItem.isLocalAsset()) {
                        FileInfoTask task = new FileInfoTask(listener, playingItem);
                        pendingInfoTask = task;
                        try {
                            String filename = playingItem.url;
                            // Asset urls are relative to the playlist folder when one is set. For
                            // example, folder "a" and url "b.mp3" open "a/b.mp3". A screen recreated with
                            // the dialog showing may have no playlist yet.
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, and the catch then shows the item's own info instead.
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackTitle = playingItem.title;
                                        trackShoutcast = "";

                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackDescription = playingItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);

                                        isNewBadHtml(playingItem.url);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteFileInfoTask task = new RemoteFileInfoTask(listener, playingItem);
                        pendingInfoTask = task;
                        task.execute(playingItem.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to look up; dismiss the progress dialog.
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the three receivers
     * and stops the refresh animation. Clearing serviceBindRequested lets the next onStart bind
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio520445_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Posts the timer task after its delay and marks the timer running, so repeated pause
     * broadcasts do not stack extra posts.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;

            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Removes any pending blink and makes the time visible again, so stopping halfway through a
     * blink does not leave it hidden; nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer timer = blinkTimer;

            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the controls from the service. With this playlist in the service, the seek bar is
     * enabled and set to duration and position, the title is filled when blank or no_track, the
     * progress updater starts while playing, and drags seek the player. Otherwise the bar is
     * disabled, both times read 0:00, the title shows no_track and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasMedia()) {
                    // Seek bar units are the service's duration and position units, so progress
                    // values pass straight back to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTimeText(duration != -1 ? formatTime(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; changes made by progressUpdater and the
                        // receiver arrive with fromUser false.
                        if (fromUser && audioService != null) {
                            // Only seek the player if it is playing this playlist.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Show the play button since the audio service is not playing this playlist.
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; in every other
     * case play shows, and the two are set to opposite visibilities.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds the player with a START intent, creating the service if needed, binds the cache
     * service, registers the service, ringtone and manager receivers when their fields are null,
     * then refreshes the controls. The connections call back later, and onServiceConnected
     * refreshes the controls again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Start the service in case it's not running and bind to it.
            Intent intent =
                    new Intent("com.calbelix.band.pharis.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calbelix.band.pharis.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calbelix.band.pharis.broadcast.STATE_CHANGED");
            filter.addAction("com.calbelix.band.pharis.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calbelix.band.pharis.broadcast.POSITION_CHANGED");
            filter.addAction("com.calbelix.band.pharis.broadcast.TRACK_CHANGED");
            filter.addAction("com.calbelix.band.pharis.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calbelix.band.pharis.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calbelix.band.pharis.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calbelix.band.pharis.Audio520445.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio520445_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    // Synchronizes the cache states of the playlist items with the files in storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services from a worker thread.
         */
        Audio520445 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * A true result redraws the rows unless the task was cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;

            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();

                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each playlist item with a cache entry, a persistent entry whose file is gone loses
         * its flag, and a downloaded entry gets the flag if its file exists or drops to NONE. With
         * a bound player, queued entries are queued again when the connection policy allows, stale
         * PLAYING or STREAMING entries become STOPPED, and the track the player holds becomes
         * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean fileChanged = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean inStorage = false;

                // Read-only storage still counts, since the check only needs the files to exist.
                if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    // Storage is available.
                    inStorage = true;
                }

                final boolean allowed = ConnectionPolicy.isCacheAllowed();
                AudioItem audioItem = null;
                boolean isPlayingOrPaused = false;

                if (activity.audioService != null) {
                    isPlayingOrPaused = activity.playlist.matches(activity.audioService.getPlaylist());

                    if (isPlayingOrPaused) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }

                    // Loop through all the playlist items. This loop is not in the UI thread.
                    int last = activity.playlist.getSize();

                    for (int i = 0; i < last && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        boolean holdPlayer = false;

                        if (playlistItem != null) {
                            String key = playlistItem.url;

                            // Urls are compared after normalizing and ignoring case, so two
                            // spellings of one address both count as the player's track.
                            if (audioItem != null && playlistItem.url != null && audioItem.url != null) {
                                holdPlayer = AudioItem.normalizeUrl(playlistItem.url).
                                        equalsIgnoreCase(
                                                AudioItem.normalizeUrl(audioItem.url));
                            }

                            // See what the current state is so it can be changed if needed.
                            if (activity.audioCacheService.hasCacheItem(key)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(key);

                                if (item.persistent) {
                                    // The item is persistent. See if it exists in storage.
                                    if (!(inStorage && item.cacheFilename != null && item.cacheFilename.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(key))
                                                    .exists()))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        fileChanged = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    // The item is not persistent. See if it still exists in storage.
                                    if (inStorage && item.cacheFilename != null && item.cacheFilename.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(key))
                                                    .exists())) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // The file doesn't exist in storage, so mark as NONE.
                                        activity.audioCacheService.setItemStatus(key, CacheState.NONE);
                                    }
                                    fileChanged = true;
                                }

                                CacheState cacheState = item.state;

                                if (allowed && (cacheState == CacheState.QUEUED)) {
                                    // Queue the download again; live streams cannot be cached.
                                    if (playlistItem.isCacheable() && !playlistItem.streamInfo.isLive()) {
                                        activity.audioCacheService.queueDownload(playlistItem.url);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // The player's own track keeps its state here; it is updated
                                    // just below.
                                    boolean doNothing = isPlayingOrPaused && holdPlayer;

                                    if (!doNothing) {
                                        // The item is no longer the one being played.
                                        activity.audioCacheService.setItemStatus(key, CacheState.STOPPED);
                                        fileChanged = true;
                                    }
                                }
                            }
                            // A player that is neither playing nor paused leaves the track's state
                            // unchanged.
                            if (isPlayingOrPaused && holdPlayer) {
                                // Only the playing or paused track is reflected as PLAYING/STREAMING/PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheState.PLAYING);
                                    }
                                    fileChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheState.PAUSED);
                                    fileChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Loop through all the playlist items. This loop is not in the UI thread.
                    int last = activity.playlist.getSize();

                    // Without a bound player only file existence is checked; queued and playing
                    // states are left as they are.
                    for (int i = 0; i < last && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String key = playlistItem.url;

                            // See what the current state is so it can be changed if needed.
                            if (activity.audioCacheService.hasCacheItem(key)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(key);

                                if (item.persistent) {
                                    // The item is persistent. See if it exists in storage.
                                    if (!(inStorage && item.cacheFilename != null && item.cacheFilename.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(key))
                                                    .exists()))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        fileChanged = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    // The item is not persistent. See if it still exists in storage.
                                    if (inStorage && item.cacheFilename != null && item.cacheFilename.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(key))
                                                    .exists())) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // The file doesn't exist in storage, so mark as NONE.
                                        activity.audioCacheService.setItemStatus(key, CacheState.NONE);
                                    }
                                    fileChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return fileChanged;
        }
    }
}
