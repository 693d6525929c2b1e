/*
 * Runs an audio player screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloads. The playlist is built in one of two ways. Either it comes straight from four resource
 * arrays, or, when those arrays mark it as expandable, it is loaded, expanded and saved by the
 * playlist manager service, which reports back through local broadcasts. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so every service and receiver reference is live only between those two calls.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the activity's
 * playlist and the service's playlist. Setting a track as a ringtone, notification or alarm sound
 * first passes through a write-settings step and then a storage-permission step, and the pending
 * request is held in two fields until one of those steps ends it.
 */
package com.ixlerel.dev5820.app775610;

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

public class Audioplayer_1591450255_2a7117c40a extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialized;

    static {
        initialized = true;
    }

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Both are created in onCreate and never replaced; the layout manager is also what
     * saveListPosition and restoreListPosition use to read and set the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; the null checks there keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding becomes true as soon
     * as bindService is called; onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu entries are added and are checked again when an entry
     * is chosen, so turning one off hides the entry and also blocks its action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Placeholder tints that are used until applyThemeColors sets primaryColor from the toolbar
     * theme or from a swatch and derives accentColor from it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Holds the preset colour last passed to onToolbarSwatchReady; that method also paints the
     * controls bar with it.
     */
    private int toolbarSwatchColor;

    /**
     * -1 means the theme index has not been looked up yet; onCreate fills it once, and the share
     * actions pass it to AppResources.getTitle for their fallback text.
     */
    int themeIndex = -1;

    /**
     * Taken from the binder in onServiceConnected and dropped only in onDestroy, so it can still
     * be set after onStop has unbound; most callers test it for null first.
     */
    private AudioService audioService;

    /**
     * Mirrors the text most recently passed to setTrackTitle. It is saved with the instance state
     * and compared with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private boolean timeBlinkOn = false;
    /**
     * Created on the main thread, so runnables posted to it, such as the deferred removeDialog
     * calls, run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Both branches act on the same view and differ only in visibility. With timeBlinkOn
            // starting false, the first tick hides the time and sets the flag, the second tick
            // shows it again, and so on; when a tick happens is decided by BlinkTimer.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (timeBlinkOn) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Keeps the seek bar and the current-time label in step with the service. It posts itself
     * again after 1000 ms only while the service reports isPlaying, so the loop ends by itself
     * once playback stops, and it also ends once onStop sets seekBar to null.
     */
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekProgressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * needRefreshAction keeps the refresh menu item in the menu and is true only for expandable
     * playlists. progressRunning records that the refresh spinner still has to be shown once the
     * item exists. showingTrackInfo is true while the track-info dialog is open. All three are
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean progressRunning;
    private boolean showingTrackInfo;

    /**
     * playlistExpandable selects the playlist-manager path. pendingAutoPlayTrack holds the index
     * from the launch intent's "AutoPlayTrack" extra, with -1 for none, and autoPlayRequested asks
     * for track 0; refreshList and the service connection use up these requests once the playlist
     * and the service are both present.
     */
    private boolean playlistExpandable;
    private boolean autoPlayRequested;
    private int pendingAutoPlayTrack = -1;
    /**
     * The activity's own playlist. onServiceConnected can replace it with the service's object
     * when both describe the same playlist, and the playlist-manager receiver replaces it after
     * each load or expansion.
     */
    private Playlist playlist;

    private int lastRotation = -1;

    /**
     * Pending set-sound request. The code is the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and the type carries the list position of the track. -1 in both means nothing is
     * pending, and every dialog exit or permission result puts them back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until onCreateOptionsMenu finds the item, and also null when the refresh item has been
     * removed; expandRefreshAction and collapseRefreshAction put the spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * A cached lookup of the title view. playTrack and onStop set it to null, which forces a fresh
     * lookup, and refreshPlaybackUi treats null as a reason to rewrite the title from the service.
     */
    private TextView trackTitleView;

    /**
     * One Toast is kept and reused, so quick repeated toggles replace the text of the visible
     * toast instead of queueing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Builds the screen in this order: controls, buttons, list, restored state, launch extras,
     * playlist source, then audio stream, ad, rotation and colours. It only starts the playlist
     * work; service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This must be set before onStart, which registers all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1591450255_2a7117c40a_activity_title);
        // The controls layout is swapped in through a ViewStub. With the inflated id set to
        // View.NO_ID the inflated root keeps the id from its own layout; the stub is hidden if
        // inflation returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are kept in fields and looked up only when missing, because
        // updatePlayPauseButtons toggles them on every state change. The other buttons only need
        // their click listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is not null-checked, so the content layout must contain R.id.recycler.
        // A fixed size tells the view that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Skipping the lookup when themeIndex is already set keeps a value that was set before
        // onCreate ran.
        if (themeIndex == -1)
            themeIndex = AppResources.getThemeColor(this);

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was open or a track-info fetch was still
        // running, because a saved GettingTrackInfo item alone also counts.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restoring the title through setTrackTitle also writes statusText back, which keeps
            // the two in step.
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // An AutoPlayTrack extra asks for a given list index to play once the playlist and the
        // service are both ready; the default of -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayRequested = false;

        // When the playlist manager is already loading or expanding, a broadcast will deliver the
        // result, so no new request is made. Otherwise the expandable flag is read from the
        // track-type and track-file arrays.
        if (!Audioplayer_1591450255_2a7117c40a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1591450255_2a7117c40a_track_types,
                    R.array.Audioplayer_1591450255_2a7117c40a_track_files);
            if (playlistExpandable) {
                // Expandable playlists are loaded from the saved file by the playlist manager.
                needRefreshAction = true;
                // Normally cached playlist data older than 86,400,000 ms (24 hours) is not
                // accepted; while track info is being shown or restored the age passed is 0
                // instead. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built at once from the four resource arrays, with the saved
                // shuffle and repeat modes. Its id is the class name, the same id expandPlaylist
                // gives, so both paths produce playlists with matching ids.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1591450255_2a7117c40a/playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1591450255_2a7117c40a_track_files,
                        R.array.Audioplayer_1591450255_2a7117c40a_track_titles,
                        R.array.Audioplayer_1591450255_2a7117c40a_track_descriptions,
                        R.array.Audioplayer_1591450255_2a7117c40a_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are worked out again. On recreation the values restored
            // from the bundle are kept, and a running expansion gets its spinner back.
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591450255_2a7117c40a_track_types,
                        R.array.Audioplayer_1591450255_2a7117c40a_track_files);
            if (Audioplayer_1591450255_2a7117c40a_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded when the display can be obtained.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        // -1 tells applyThemeColors to take its colours from the toolbar theme instead of from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Negative adapter positions, such as a row being removed, are ignored. The two analytics
     * getters are called for their effect in the base class, and their results are not used here.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the list position and group ids select the action, and onContextItemSelected
     * reads both back. Group numbers: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 11 download and play, 12 download, 13 cancel download, 19 delete cached file, 14 play, and
     * 16, 17 and 18 for pause, stop and reset.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        Playlist pl = playlist;
        if (pl == null || !pl.isValidIndex(itemPosition))
            return;
        // A null item still gets a menu, under the generic title but without the track-info entry.
        AudioItem audioItem = pl.itemAt(itemPosition);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report a phone type.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        // Cache entries appear only for cacheable, non-live items, and exactly one state applies:
        // cancel while downloading or queued, delete when already cached, otherwise the two
        // download choices. An unbound cache service falls through to the download choices.
        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
            CacheItem cached = audioCacheService != null && audioCacheService.hasItem(audioItem.uri) ? audioCacheService.getCacheItem(audioItem.uri) : null;
            if (cached != null && (cached.state == CacheItem.CacheState.DOWNLOADING || cached.state == CacheItem.CacheState.QUEUED)) {
                menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_cached_file);
            } else {
                menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
            }
        }
        menu.add(14, itemPosition, 0, R.string.audio_context_menu_play);
        // Pause, stop and reset are offered only on the row that is the playlist's current index.
        if (pl.isCurrentIndex(itemPosition)) {
            menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemPosition, 0, R.string.audio_context_menu_reset);
        }
    }

    /**
     * Routes control taps. Transport actions go to the service as startService intents carrying an
     * action string, and shuffle and repeat change modes locally, push them to the service and
     * save them.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the whole playlist to the service and asks it to play the current index,
            // or 0 when there is no playlist. Without a service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself.
            // Otherwise only the local selection moves and the list is redrawn, and no audio
            // starts.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast text reports the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the list position set in onCreateContextMenu, and the group picks the action.
     * Any known group returns true even when its checks stop it from doing anything; unknown
     * groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // The set-sound groups pass the group number as the request code and the list
                // position as the type. Without write-settings access the user is first sent to
                // the system settings screen, and onActivityResult then continues to the
                // storage-permission step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestSoundPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }

                    break;
                case 2:

                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestSoundPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }

                    break;
                case 3:

                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestSoundPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }

                    break;
                case 4:

                    // Share sends a plain-text ACTION_SEND containing the item's now-playing line,
                    // falling back to the app title when that line is empty. A missing playlist or
                    // item only shows a toast.
                    if (shareEnabled) {
                        int resId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppResources.getTitle(this, themeIndex));
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                case 6:

                    // Track info stores the item and shows progress dialog 3; the fetch itself
                    // starts in onPrepareDialog, which runs as that dialog is shown.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                case 11:

                    // Download and play wraps a play request in a PendingIntent that the cache
                    // service fires when the download finishes. The play intent names the track
                    // index, playlist id and manager prefix, and it carries a second PendingIntent
                    // that makes the manager reload the saved playlist file first. Each
                    // PendingIntent gets a fresh IdGenerator request code, so they stay distinct
                    // and are not merged with earlier ones.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.ixlerel.dev5820.app775610.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", position);
                            intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_ID",
                                        pl.id);
                            intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1591450255_2a7117c40a_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.TITLE", title);
                            Intent loadIntent = Audioplayer_1591450255_2a7117c40a_PlaylistManager.newLoadIntent(this,
                                    "Audioplayer_1591450255_2a7117c40a_playlist.json");
                            intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY set starts the service and
                            // passes the same PendingIntent.
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                case 12:

                    // A plain download uses the same two routes with AUTOPLAY false, which means
                    // no play request is attached.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                    }

                    break;
                case 13:

                    // Cancelling needs the bound cache service; unlike download and delete, it has
                    // no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                case 14:
                // Groups 14 and 15 both play the chosen row.
                case 15:

                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                case 16:

                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is the current track; autostart is turned off before the action is sent.
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaylistPosition) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17:

                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaylistPosition) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 18:

                    // Reset seeks to 0 when the row is the playing track and, whenever the cache
                    // service is bound, sets the row's cached size to 0. For example, a
                    // non-current row with the cache bound only has its size cleared and the list
                    // redrawn.
                    if (audioService != null && playlist != null) {
                        boolean refreshRecyclerViewNeeded = false;
                        boolean isPlaylistPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaylistPosition) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.uriAt(position), 0);
                            refreshRecyclerViewNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.uriAt(position), 0);
                            refreshRecyclerViewNeeded = true;
                        }
                        if (refreshRecyclerViewNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                case 19:

                    // Deleting falls back to a DELETE intent on the cache service when it is not
                    // bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request and asks the user first. OK opens the system screen that lists
     * apps allowed to modify system settings, for this package, with request code 50, and
     * onActivityResult resumes from there. Cancel, any other button and a dismissal all clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app775610"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, the storage-permission step continues with it; otherwise the request is
     * dropped. The base class is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1)
                    requestSoundPermission(permissionRequestCode, permissionRequestType);
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second step of setting a sound. Without storage permission it either shows a rationale
     * first or asks the system directly, and the group number is reused as the permission request
     * code so onRequestPermissionsResult can tell the three kinds apart. With the permission
     * already held, the group number maps to a RingtoneManager type and the sound is set
     * immediately.
     */
    private void requestSoundPermission(final int requestCode, final int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field that was set when this method began,
                                        // which holds the same value as requestCode as long as the
                                        // dialog has not reset it.
                                        ActivityCompat.requestPermissions(Audioplayer_1591450255_2a7117c40a.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundFromTrack(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:

                    setSoundFromTrack(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:

                    setSoundFromTrack(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Codes 1 to 3 match the context-menu groups. A grant sets the sound for the position kept in
     * permissionRequestType, and a denial or an empty result array does nothing. The pending
     * request is cleared afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, source not
     * live, and telephony present for ringtones. Each failure shows its own toast. Only when every
     * check passes does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {
        int stringId;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        stringId = R.string.unable_to_set_live_stream;
                        // getSoundTypeName throws for anything but the three RingtoneManager
                        // types; only those three reach this method.
                        Toast.makeText(this, getString(stringId, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        stringId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    stringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            } else {
                stringId = R.string.error_no_playlist;
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The local current index is set first, so the highlighted row moves even when nothing plays.
     * Playback starts only if the adapter has an item at that index and the service reference
     * exists.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting the title view to null makes the next refreshPlaybackUi rewrite the title
            // from the service.
            trackTitleView = null;
            // After onStop the reference can remain while the binding is gone. In that case the
            // same play intent is used to bind again and the method returns, because
            // onServiceConnected refreshes the UI when the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * State of the track-info dialog. The trackInfo strings and scroll offset are filled by
     * showTrackInfo and saved across recreation. pendingTrackItem is the item whose info is being
     * fetched, and trackInfoTask is the running fetch. lastBadHtml holds the URI of the last live
     * stream whose fetch returned nothing.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * One listener serves both buttons and tells them apart by the button constant; the cancel
     * listener covers back-press and outside-tap dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * it is playing this playlist, so if another playlist is playing, Play is shown here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingAndActive = playing && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playingAndActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playingAndActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Stopping the timer alone could leave the label hidden mid-blink, so it is forced visible
     * afterwards.
     */
    private void stopTitleBlink() {
        if (titleBlinker == null || currentTimeView == null)
            return;
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the spinner and clears progressRunning, so a recreated menu does not start it again.
     */
    private void collapseRefreshAction() {

        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressRunning = false;
    }

    /**
     * Managed dialogs. Dialog 2 shows track details; its view is kept in trackInfoView so
     * onPrepareDialog can fill it, and OK or cancel clears showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and calls removeDialog, which
                // discards the cached instance so the next showDialog(3) builds a new one. Nothing
                // happens when no task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URI other than the last one whose live-stream fetch came back empty; a
     * false result makes onPrepareDialog skip the network and show the item's own details.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share line as the title, then artist, album and year in brackets, then the URI.
     * For example title "Song", artist "A", no album, year "1999" and URI "song.mp3" give "Song
     * (A, 1999) song.mp3", which is then placed into the listening_to string. An untitled item
     * uses only its URI, and a null item gives an empty title.
     */
    private String getNowPlayingText(AudioItem params) {
        String title = "";
        if (params != null) {
            title = params.title;
            if (title != null && title.length() > 0) {
                String artist = params.artist;
                String album = params.album;
                String year = params.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String infoStr = "";
                    if (haveArtist) {
                        infoStr = infoStr + artist;
                        if (haveAlbum)
                            infoStr = infoStr + ", " + album;
                        if (haveYear)
                            infoStr = infoStr + ", " + year;
                    } else if (haveAlbum) {
                        infoStr = infoStr + album;
                        if (haveYear)
                            infoStr = infoStr + ", " + year;
                    } else if (haveYear) {
                        infoStr = infoStr + year;
                    }
                    // The closing bracket is added here and the opening one below, so the brackets
                    // appear only when at least one of artist, album or year exists.
                    infoStr = infoStr + ")";
                    title = title + " (" + infoStr;
                }
                if (params.hasUri()) {
                    String postscript = params.uri;
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + postscript;
                }
            } else {
                title = "";
                String postscript = params.uri;
                if (postscript != null && postscript.length() > 0)
                    title = params.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The share item is pinned as an action when sharing is enabled and removed otherwise. The
     * refresh item stays only for expandable playlists, and a spinner that was requested before
     * the menu existed is started now. The base overload receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                expandRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the radio item matching the current shuffle and
     * repeat modes. Repeat falls back to the off item for any mode other than ONE_TRACK and
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void expandRefreshAction() {
        // Without a refresh item yet, the progress starts once the menu is created.
        boolean pending;
        // progressRunning ends up true only while the spinner is still waiting for its menu item;
        // once the action view is set, the flag becomes false.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Services and receivers are released in onStop. Here only the track-info fetch is stopped and
     * the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads "PLAYLIST_MODE" from the audio preferences, with SEQUENTIAL as the default. valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return result;
    }

    /**
     * The saved preference wins. The playlist, the service and SEQUENTIAL are consulted only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return result;
    }

    /**
     * The same order as getShuffleMode: preference first, then playlist, then service, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches with this one. The
     * control buttons, the broadcast receiver and the seek bar all use it to decide whether the
     * service's state concerns this screen.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API level 23 (M) there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts, and throws for any other
     * value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Cached view lookups. The two time labels are found lazily by their setters. seekBar is
     * looked up again in every refreshPlaybackUi and set to null in onStop, which also ends the
     * progress loop.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private void setCurrentTimeText(String currentTimeStr) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeStr);
    }

    private void setTotalTimeText(String totalTimeStr) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeStr);
    }

    /**
     * Brings every playback widget into line with the service. When the service is playing this
     * playlist it sets the seek range, title, times, button and the seek listener; otherwise
     * everything is reset to the no-track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // With no loaded track only the progress is zeroed, and the range and labels keep
                // their previous values.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text is stored, or the
                    // stored text is the no_track placeholder, so other text already shown, such
                    // as a service error message, stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    // A duration of -1 shows "0:00" as the total.
                    int length = audioService.getDuration();
                    if (length != -1)
                        timeStr = TimeFormatter.format(length);
                    else
                        timeStr = "0:00";
                    setTotalTimeText(timeStr);

                    // Starts the once-per-second update loop while audio plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekProgressUpdater, 1000L);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist. The label follows the thumb either way, so a drag on an
                        // inactive playlist moves the label without moving playback.
                        if (fromTouch && audioService != null) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * saved scroll position. The cache API attached at creation may still be null;
     * cacheServiceConnection attaches it again once the cache service connects.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1591450255_2a7117c40a));
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(cacheListener);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist == null || audioService == null)
            return;
        // A pending index wins over autoPlayRequested, and either request is used up even when
        // nothing is played. Playback starts only if the service is stopped, or paused on another
        // playlist. For example, a pending index 2 while the service is paused on this playlist
        // plays nothing and is reset to -1.
        if (pendingAutoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrack(pendingAutoPlayTrack);
            pendingAutoPlayTrack = -1;
            autoPlayRequested = false;
            return;
        }
        if (autoPlayRequested) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrack(0);
            autoPlayRequested = false;
        }
    }

    /**
     * The new mode goes to the local playlist, which is shuffled again, and to the service's
     * playlist, which is shuffled only when its order differs from the local one. It is then saved
     * with a synchronous commit, and a toast is shown only when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(
                    playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Repeat goes to the service through its setter and to the local playlist as a field, then to
     * the indicator and the preferences, in the same order as shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SEQUENTIAL resets the icon and uses the accent tint; SHUFFLE keeps the icon and uses the
     * primary tint. Any other value resets the icon, tints it with the accent colour and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorValue = primaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorValue = accentColor;
                    break;
                case SHUFFLE:

                    colorValue = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon with the accent tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the primary tint. The final setColorFilter sets the
     * tint applied to the icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorValue = primaryColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorValue = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    colorValue = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    colorValue = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null text is ignored. The toast is created with empty text once and then only has
     * its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Cases that set handled stop here, and the rest also reach the base handler. The shuffle
     * items never set handled, and the repeat items set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:

                // When the service has a track, its now-playing text and URI are shared, even if
                // it belongs to another playlist. Otherwise the local current item is used. When
                // both give nothing, the text falls back to the app title.
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.hasUri()) {
                        if (sharedText.length() > 0)
                            sharedText = sharedText + " ";
                        sharedText = sharedText + trackInfo.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    sharedText = getNowPlayingText(playlist.currentItem());
                }
                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, AppResources.getTitle(this, themeIndex));
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", sharedText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because the new playlist replaces
                // the adapter's data and refreshList then restores this position.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:

                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position so refreshList can restore it after recreation or reload, and
     * clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored trackInfo fields; each optional section with its heading
     * and divider is hidden when its text is empty. Dialog 3 starts the fetch for
     * pendingTrackItem, and the fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Does nothing when the dialog is not meant to be showing or its view was never inflated.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String titleText;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }
                titleView.setText(titleText);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumView != null)
                    albumView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearView != null)
                    yearView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier could land short of the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrackItem;
            // With nothing to fetch, the progress dialog is removed on the next main-thread turn,
            // after showDialog has finished showing it.
            if (trackItem == null) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            } else if (trackItem.source.isLive()) {
                // Live streams use StreamInfoTask unless this URI's previous fetch came back
                // empty, in which case the dialog opens with no stream metadata.
                if (!isNewHtml(trackItem.uri)) {
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoTaskListener onGetInfo = new TrackInfoTaskListener() {
                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onPostExecute(ShoutcastInfo result) {
                        }

                        @Override
                        public void onPostExecute(AssetInfo result) {
                        }

                        @Override
                        public void onPostExecute(StreamInfo result) {
                            // A status page that can't be read is not fetched again for this URI.
                            if (result == null)
                                lastBadHtml = trackItem.uri;
                            showTrackInfo(trackItem, result != null ? result.shoutcastInfo : null);
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(onGetInfo);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{trackItem.uri});
                }
            } else {
                pendingTrackItem = trackItem;
                TrackInfoTaskListener onGetInfo = new TrackInfoTaskListener() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(ShoutcastInfo result) {
                    }

                    @Override
                    public void onPostExecute(StreamInfo result) {
                    }

                    @Override
                    public void onPostExecute(AssetInfo result) {
                        // For local and remote files, the fetched tags are not used. The dialog
                        // shows only the title and description.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                };
                // Assets are opened from the app package and read by AssetInfoTask; any other URI
                // goes to ItemInfoTask. If the asset cannot be opened, the pending state is
                // cleared and the progress dialog is removed.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(onGetInfo);
                    trackInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set. For example,
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or
                        // empty folder opens "a.mp3". A playlist still loading counts as no folder.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                    }
                } else {
                    ItemInfoTask remoteTask = new ItemInfoTask(onGetInfo);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * dialog 2. A result other than the empty ShoutcastInfo (compared by reference) adds its name
     * under the title after a blank line, for example "Live" and "Radio" become "Live", a blank
     * line, then "Radio", and adds five status lines. Artist, album and year are always cleared.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadataInfo = "";
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = result.getName().length() > 0
                                ? (trackItem.title + newLine + newLine + result.getName()) : trackItem.title;

                        // Each line comes from a format string: online or offline status, current
                        // and total listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        metadataInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = metadataInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Runs before a configuration-change teardown; the flag is cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Writes each key that onCreate reads back. The pending item is saved only when it exists, and
     * the dialog's scroll offset only while the dialog is open; otherwise onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The base activity calls this to choose the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On connection the service is taken from the binder and the UI is refreshed; the time starts
     * blinking if this playlist is paused. If the service holds a non-empty playlist that matches
     * this one, the service's object is adopted so both share one current index; a non-empty
     * different playlist is left alone; an empty or missing one is replaced with this playlist.
     * Pending auto-play then runs, and the indicators are updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoStart(false);
                }
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayRequested = false;
                } else {
                    if (autoPlayRequested) {
                        playTrack(0);
                        autoPlayRequested = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheApi cacheListener;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Binds the audio service with a START action and the cache service, then registers the four
     * local receivers, each only if it is not already registered, and refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while a connection is still pending. Both flags are
        // cleared in onStop, whether the connection is bound or still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app775610.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound holds bindService's return value, so a failed bind leaves it false and the
        // bind is tried again on the next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        if (cacheReceiver == null) {
            IntentFilter filter = AudioCacheService.newBroadcastFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver; the DEFAULT category is added to
            // the filter.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            // Every outcome the playlist manager reports, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED expands again, and SAVED
     * reloads the saved file with the 24-hour limit (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1591450255_2a7117c40a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all four receivers and drops the cached
     * views, so onStart can set everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1591450255_2a7117c40a_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        trackTitleView = null;
        seekBar = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        collapseRefreshAction();
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. State changes update
     * the seek bar, buttons, blink and title and then redraw the list so row states refresh;
     * position, text and error broadcasts update single widgets.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.STATE");
                int playerTypeID = intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);

                // valueOf maps the state name onto a PlayerState and throws if the name matches no
                // constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateStr);
                switch (playerState) {
                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is cleared, unless it already reads the no_track
                        // placeholder or is unset.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates apply only while a seek bar is cached, which means between
                // refreshPlaybackUi and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Text that arrives while the service
                // is stopped and a real title is showing blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev5820.app775610.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Every broadcast from the cache service redraws the list, so download and cache states in the
     * rows refresh.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * latest text.
     */
    private void setTrackTitle(String statusToDisplay) {
        statusText = statusToDisplay;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusToDisplay);
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Matches cache entries against the playlist on a background thread and returns true when it
     * changed any entry, so onPostExecute only redraws the list then. The fields it reads are
     * taken from the activity when doInBackground starts, and the loops check isCancelled on every
     * item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1591450255_2a7117c40a activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;
            Playlist pl = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (pl != null && cacheService != null) {
                // With caching not allowed, no file counts as present. For example, every pinned
                // entry is then unpinned and every DOWNLOADED entry is reset to NONE.
                boolean cacheLocal = CacheSettings.isCachingAllowed();
                boolean cacheQueued = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean activePlaylist = pl.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = pl.size();
                    int i = 0;
                    while (i < numItems && !isCancelled()) {
                        AudioItem item = pl.itemAt(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean isCurrent = item.isSameAs(curItem);

                            if (cacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(mediaUri);
                                // A pinned entry keeps its pin only while its local file exists. A
                                // DOWNLOADED entry is pinned when its file exists and otherwise
                                // reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean fileOK = false;
                                    if (cacheLocal) {
                                        String localUri = cacheItem.fileName;
                                        if (cacheService != null && localUri != null && localUri.length() > 0) {
                                            String filePath = cacheService.getFilePath(mediaUri);
                                            File localFile = new File(filePath);
                                            if (localFile.exists())
                                                fileOK = true;
                                        }
                                    }
                                    if (!fileOK) {
                                        cacheService.setItemPinned(mediaUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOK = false;
                                    if (cacheLocal) {
                                        String localUri = cacheItem.fileName;
                                        if (cacheService != null && localUri != null && localUri.length() > 0) {
                                            String filePath = cacheService.getFilePath(mediaUri);
                                            File localFile = new File(filePath);
                                            if (localFile.exists())
                                                fileOK = true;
                                        }
                                    }
                                    if (fileOK) {
                                        cacheService.setItemPinned(mediaUri, true);
                                    } else {
                                        cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED cacheable non-live items are
                                // queued again. A PLAYING or STREAMING entry that is not the
                                // service's current item in this playlist is set to STOPPED.
                                if (cacheQueued && status == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable()) {
                                        if (!item.source.isLive())
                                            cacheService.queueDownload(item.uri);
                                    }

                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!activePlaylist || !isCurrent) {

                                        cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item in this playlist receives STREAMING or
                            // PLAYING while audio plays, or PAUSED, so its row shows the live
                            // state.
                            if (activePlaylist && isCurrent)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                        }
                        i++;
                    }
                } else {
                    // Without the audio service only the file checks for pinned and downloaded
                    // entries run.
                    int numItems = pl.size();
                    int i = 0;
                    while (i < numItems && !isCancelled()) {
                        AudioItem item = pl.itemAt(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            if (cacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(mediaUri);
                                if (cacheItem.pinned) {
                                    boolean fileOK = false;
                                    if (cacheLocal) {
                                        String localUri = cacheItem.fileName;
                                        if (cacheService != null && localUri != null && localUri.length() > 0) {
                                            String filePath = cacheService.getFilePath(mediaUri);
                                            File localFile = new File(filePath);
                                            if (localFile.exists())
                                                fileOK = true;
                                        }
                                    }
                                    if (!fileOK) {
                                        cacheService.setItemPinned(mediaUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOK = false;
                                    if (cacheLocal) {
                                        String localUri = cacheItem.fileName;
                                        if (cacheService != null && localUri != null && localUri.length() > 0) {
                                            String filePath = cacheService.getFilePath(mediaUri);
                                            File localFile = new File(filePath);
                                            if (localFile.exists())
                                                fileOK = true;
                                        }
                                    }
                                    if (fileOK) {
                                        cacheService.setItemPinned(mediaUri, true);
                                    } else {
                                        cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (pl != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result starts as false and is only ever set to true, so the cast never gives null.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * The playlist is stored through the manager's static setter before the SAVE intent is sent,
     * since the intent itself carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1591450255_2a7117c40a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591450255_2a7117c40a_playlist.json");
        Audioplayer_1591450255_2a7117c40a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * -1 means the colours come from the toolbar theme; if that theme id is 0, primaryColor keeps
     * its previous value. The accent is the theme's secondary colour for the primary, or the
     * primary itself without a theme. Transport buttons and text get the primary tint and the two
     * indicators the accent.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        accentColor = primaryColor;
        int themeId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no preset swatch, and the controls background is left as it is. themeColor goes on
     * to applyThemeColors and may itself be -1.
     */
    @Override
    protected void onToolbarSwatchReady(int presetColor, int themeColor) {
        if (presetColor != -1) {
            toolbarSwatchColor = presetColor;
            int swatchColor = toolbarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(swatchColor);
        }
        applyThemeColors(themeColor);
    }

    /**
     * A named file shared by each instance of this activity; it holds PLAYLIST_MODE and
     * REPEAT_MODE, while list position uses the activity's private preferences.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app775610.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and current index, and commits synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1591450255_2a7117c40a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591450255_2a7117c40a_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the same name, id and modes, hands it to the manager and
     * asks it to fill it from the four resource arrays and save it afterwards. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1591450255_2a7117c40a_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1591450255_2a7117c40a/playlist_11";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.id = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audioplayer_1591450255_2a7117c40a_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591450255_2a7117c40a_track_files);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591450255_2a7117c40a_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591450255_2a7117c40a_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591450255_2a7117c40a_track_types);

        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591450255_2a7117c40a_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds another object with the same playlist identity, the service's
        // current track is located in the new playlist: first by the service's index when that
        // still points at its current item, then by item, then by URI. If it holds a different
        // playlist, nothing changes. Otherwise the new playlist takes the service's state and is
        // handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();
                if (!svcPlaylist.isSameObject(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // For example, if the service plays an item at index 4 of its copy and that
                    // item sits at index 7 in the new playlist, the new playlist's current index
                    // becomes 7.
                    int trIndex = svcPlaylist.currentIndex();
                    if (trIndex == -1 || !AudioItem.isSame(svcPlaylist.itemAt(trIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            trIndex = newPlaylist.indexOf(svcItem);
                            if (trIndex == -1)
                                trIndex = newPlaylist.indexOfUri(svcItem.uri);
                        } else {
                            trIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trIndex))
                        newPlaylist.setCurrentIndex(trIndex);
                }
                // Copying the player state lets rows of the new playlist show whether the track
                // plays or is paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connection the cache service is pointed at "audio_cache.dat", passed the older
     * per-activity file name for mergeAndDelete, attached to the adapter and given a sync pass
     * through CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            String previousCacheFile = "Audioplayer_1591450255_2a7117c40a_cache.dat";
            audioCacheService.mergeAndDelete(previousCacheFile);
            cacheListener = audioCacheService;
            if (recyclerView != null && recyclerView.getAdapter() != null)
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(cacheListener);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1591450255_2a7117c40a.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the adapter listener reference are cleared; audioCacheService is
            // cleared in onStop.
            cacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591450255_2a7117c40a_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the saved shuffle and repeat modes, is synced with the service and redisplayed. A
     * load that finds nothing starts an expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Checked before the playlist is replaced: the service gets the new playlist only
                // if it had none or held the old local one.
                boolean restartService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1591450255_2a7117c40a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again with the modes just applied; a full UI
                    // refresh follows, and blinking restarts if this playlist is paused.
                    savePlaylistToFile();
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {

                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same steps as a load, except that expandPlaylist already asked the manager
                // to save after expanding, so no save is started here; the spinner is collapsed
                // whether or not a playlist arrived.
                boolean restartService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1591450255_2a7117c40a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status name matches no constant; only ERROR_EXPANDING
                    // has an effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
