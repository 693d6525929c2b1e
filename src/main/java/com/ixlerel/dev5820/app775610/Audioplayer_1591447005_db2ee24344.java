/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and per-track long-press actions for downloads, sharing, track
 * info and setting ringtone, notification or alarm sounds. The playlist is either built straight
 * from resource arrays or, when it can be expanded, loaded and expanded by the PlaylistManager
 * service, whose results arrive as local broadcasts. Playback runs in a bound AudioService and
 * caching in a bound AudioCacheService; both are bound in onStart and released in onStop, together
 * with four local receivers. Most UI decisions hinge on whether the service holds this screen's
 * playlist, and shuffle and repeat modes are persisted in shared preferences and reapplied to
 * every playlist loaded.
 */
package com.ixlerel.dev5820.app775610;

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
import android.content.SharedPreferences.Editor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import com.ixlerel.dev5820.app775610.Playlist.RepeatMode;
import com.ixlerel.dev5820.app775610.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1591447005_db2ee24344 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean DEVELOPER_MODE = true;

    /**
     * File name passed to PlaylistManager for loading and saving this screen's playlist; load,
     * save and expand requests all use it, so they refer to the same stored list.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1591447005_db2ee24344_playlist.json";
    /**
     * Prefix for the playlist name built in onCreate and expandPlaylist, giving NAME_PREFIX +
     * "/playlist_0" in both places so the two builds name the same playlist.
     */
    private static final String NAME_PREFIX = "Audioplayer_1591447005_db2ee24344";
    /**
     * Passed to mergeAndDelete once the cache service connects, while the service itself is
     * pointed at the shared audio_cache.dat.
     */
    private static final String CACHE_FILE = "Audioplayer_1591447005_db2ee24344_cache.dat";

    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate; every receiver this screen registers goes through it, so they only see
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list this screen shows. It can be a different object from the service's playlist;
     * isCurrentPlaylistPlaying compares the two with isSamePlaylist, and onServiceConnected adopts
     * the service's instance when they match.
     */
    private Playlist currentPlaylist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so the reference outlives an unbind
     * in onStop; every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set when showRefresh runs before the options menu exists; onCreateOptionsMenu then starts
     * the spinner once it has found refreshItem.
     */
    private boolean startProgressWhenReady;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position carried across the
     * permission dialogs and the write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private Audioplayer_1591447005_db2ee24344.CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Reused by showToast, so a new message replaces the text of the visible toast instead of
     * queueing another one.
     */
    private Toast toast = null;

    private int accentColor;
    /**
     * Tint for active controls; applyThemeColors overwrites it, first from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call whose connection may not have arrived; onStart checks both so it never binds twice, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the long-press menu; each is checked both when the menu is built and
     * when the chosen item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Visibility the blink timer applies to the time label on its next tick; it is flipped after
     * each tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * State of the track info dialog (id 2). onPrepareDialog fills the dialog from these fields,
     * and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * rebuilt without a new lookup.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * When true and no auto-play track is pending, track 0 is played once both the service and the
     * playlist are available; it is cleared once acted on.
     */
    private boolean reloadOnResume;

    /**
     * Created together with the activity, so its runnables run on the main thread; track info
     * results are posted through it before dialogs are touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean retainingInstance;

    /**
     * Resolved in onCreate while still -1, then passed to AppResources.getTitle for the fallback
     * share text.
     */
    int appTheme = -1;

    // UI
    private View trackInfoView;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * setupList or onServiceConnected, whichever first sees both a playlist and the service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Item whose info is being looked up for dialog 3; saved as a parcelable so a recreated
     * activity can resume the request.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup failed; isNewHtml uses it to skip querying
     * that stream again. Volatile because it is written from a task listener callback.
     */
    volatile String lastBadHtml;

    /**
     * Menu item that hosts the progress spinner; null until onCreateOptionsMenu runs, and set back
     * to null when the refresh action is removed.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held. menuId doubles as the permission request code, so onRequestPermissionsResult can
     * map the answer back to the sound type, while the pending fields keep the track position
     * during the system dialog. Without the permission it either explains first (when the platform
     * asks for a rationale) or requests it directly.
     */
    private void setSoundWithPermission(int menuId, int index) {
        pendingRequestCode = menuId;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons; only OK goes on to the system
                        // permission request, while Cancel or any other answer drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audioplayer_1591447005_db2ee24344.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No rationale needed: request straight away; the answer arrives in
                // onRequestPermissionsResult with requestCode equal to menuId.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
            }
        } else {
            // Permission already held: act now and clear the pending state. Codes other than 1, 2
            // or 3 do nothing.
            switch (menuId) {
                case 1: { // Ringtone
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { // Notification
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { // Alarm
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to load PLAYLIST_FILE, passing maxAge in milliseconds; onCreate and
     * onRestart pass one day (24 * 60 * 60 * 1000 = 86400000) or 0. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, the latter
     * falling back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.action.LOAD", null, this, Audioplayer_1591447005_db2ee24344_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from an item and optional stream metadata, then swaps the
     * progress dialog (3) for the info dialog (2). The work is posted to the main-thread handler
     * because it is reached from task listener callbacks. Clearing trackInfoTask and
     * pendingTrackItem first marks the lookup as finished, so a later save of instance state does
     * not carry it over to be restarted.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Removing rather than dismissing dialog 3 makes the next showDialog(3) create
                    // it afresh, which is what starts a new lookup.
                    removeDialog(3);

                    String shoutcast = "";

                    // No metadata: the title is just the item title and the metadata text stays
                    // empty, so onPrepareDialog hides that section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // With a station name, the title gets it two line breaks below; title
                        // "Morning" and name "Station" give "Morning", a blank line, then
                        // "Station". The metadata text has five lines: online status,
                        // current/total listeners, peak, maximum and bitrate.
                        String eol = System.getProperty("line.separator");
                        if (shoutcastInfo.getName().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + shoutcastInfo.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = "";
                        shoutcast += getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        shoutcast += eol;
                        shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are not filled from either source here, so
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Start at the top for a newly shown item; only a restored dialog keeps a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: primaryColor when shuffling, secondaryColor otherwise. SHUFFLE
     * keeps whatever drawable is set and only recolours it.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, persists it
     * under PLAYLIST_MODE and redraws the icon. The service list is shuffled only when there is no
     * screen playlist or its order differs from the freshly shuffled one, so a list already in the
     * same order, such as a shared object, is not shuffled a second time. commit writes
     * synchronously, so currentShuffleMode sees the new value at once.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist = currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist);
                if (shuffleServicePlaylist) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the drawable and tint for a repeat mode: OFF uses the plain icon in secondaryColor,
     * ONE_TRACK the single-track icon in primaryColor, ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the screen playlist, stores it under REPEAT_MODE and
     * redraws the icon; a non-empty toastMessage is shown afterwards. The stored value takes
     * precedence over both objects in currentRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by its which
     * argument; the cancel listener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's playlist, so playback of another list still shows play here.
     * Each view is looked up again while its field is null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, that is, one not known to have failed
     * its last stream info lookup.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Tapping a row plays that position; negative positions such as RecyclerView.NO_POSITION (-1)
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current index and asks AudioService to play it with this screen's
     * playlist. Nothing is sent when the adapter has no item at position or the service is not
     * connected. The play request goes through startService, so the service is started
     * independently of this screen's binding; if no binding is active it rebinds, otherwise the
     * controls are refreshed at once.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes refreshPlayback treat the title as unset
                // and fetch the service's now-playing text again.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayback();
                }
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Resolves the repeat mode with the stored preference first. savedRepeatMode returns OFF when
     * nothing is stored, so the playlist, service and OFF fallbacks apply only when getPrefs
     * yields null.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as currentRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getTypeName(int type) {
        int id = R.string.alarm_sound;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(id);
    }

    /**
     * Asks PlaylistManager to build the playlist from the four track resource arrays and save it
     * to PLAYLIST_FILE afterwards. Unlike onCreate, the builder is not fed the arrays; it only
     * carries the playlist's name, id and current modes and is handed to the manager through
     * setCurrentPlaylist before the request starts. Completion arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast, and both hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591447005_db2ee24344_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = NAME_PREFIX + "/" + "playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1591447005_db2ee24344_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591447005_db2ee24344_track_files);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591447005_db2ee24344_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591447005_db2ee24344_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591447005_db2ee24344_track_types);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Records text in statusText even when the view is missing, so the value survives for
     * onSaveInstanceState and later comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, restores the
     * saved scroll position and then, if the service is connected, starts any pending auto-play. A
     * new adapter gets cacheApi as it is at that moment; if the cache service connects later,
     * cacheServiceConnection hands it over then.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1591447005_db2ee24344));
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(cacheApi);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();
        if (currentPlaylist != null) {
            if (audioService != null) {
                // Auto-play from the launch intent starts only when it would not interrupt
                // anything: the service must be stopped, or paused on a different playlist. Either
                // way the request is consumed.
                if (pendingAutoPlayTrack >= 0) {
                    boolean newPlaylist = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                } else if (reloadOnResume) {
                    boolean newPlaylist = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: return early, leaving reloadOnResume untouched.
                    return;
                }
                reloadOnResume = false;
            }
        }
    }

    /**
     * This file holds the repeat and shuffle modes, separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app775610.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When preferences exist, an absent key yields OFF rather than null; valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as savedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads the position from the activity's own preferences, which getPreferences keys by the
     * activity class, separate from getPrefs; 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * playlist's player state and current index. commit is synchronous, so the values are written
     * before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests only that the service is connected and holds a playlist matching this screen's by
     * isSamePlaylist; it is also true while that playlist is paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Writing system settings needs the user's grant from API 23 (M) on; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a progress spinner into the refresh menu item, or defers it through
     * startProgressWhenReady while the menu is not built yet.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred spinner, so a later onCreateOptionsMenu does not start it.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. When the service holds this playlist, the
     * seek bar spans the track duration, position and times are copied, and the progress loop
     * starts if audio is playing; otherwise the bar is disabled, both times reset to 0:00, the
     * title shows no_track, blinking stops and the list redraws. The seek bar is looked up each
     * time because onStop nulls it.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Replace the title only when none is known or it still shows no_track, so a
                    // message set by a broadcast is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentText;
                    String totalText;
                    int currentPos = audioService.getPosition();
                    // A position of -1 shows as an empty bar and 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentText = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);
                    int totalDuration = audioService.getDuration();
                    totalText = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
                    setTotalTime(totalText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second loop in progressRunnable, which keeps itself going
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener reacts only to user drags; seeks reach the service only when it
                // holds this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is placed on the manager through its static setter before the SAVE request is
     * sent, because the intent itself carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.action.SAVE", null, this, Audioplayer_1591447005_db2ee24344_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audioplayer_1591447005_db2ee24344_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each tick shows or hides the current-time label, which makes the time blink while paused;
     * the tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible so it never stays hidden after a blink; nothing
     * happens while the label has not been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Derives primary and secondary tints and applies them to the control bar. swatchColor -1
     * means no swatch: primary then comes from the toolbar theme if one is set, otherwise it keeps
     * its previous value. Secondary equals primary unless a toolbar theme supplies its own. Play,
     * pause, previous, next, title and times take primary; shuffle and repeat take secondary until
     * the update icon methods recolour them per mode.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId), primaryColor);
        }

        ImageView circle = (ImageView) findViewById(R.id.play);
        if (circle != null) {
            circle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        circle = (ImageView) findViewById(R.id.pause);
        if (circle != null) {
            circle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        circle = (ImageView) findViewById(R.id.prev);
        if (circle != null) {
            circle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        circle = (ImageView) findViewById(R.id.next);
        if (circle != null) {
            circle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Validates before handing the job to SetRingtoneService: external storage must be mounted, a
     * playlist and item must exist, live streams are refused, and ringtones are refused on devices
     * without telephony. Each refusal shows a long toast. The service receives the item, the
     * playlist folder and the sound type.
     */
    private void setSound(int index, int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(index) ?
                        currentPlaylist.itemAt(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the service's position to the seek bar and label, then reposts itself after 1000 ms
     * while the service reports playing; once playback stops it simply is not rescheduled. It does
     * nothing once onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentMs = audioService.getPosition();
                    if (currentMs != -1) {
                        seekBar.setProgress(currentMs);
                        setCurrentTime(TimeFormatter.format(currentMs));
                    } else {
                        seekBar.setProgress(currentMs);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Callbacks for the AudioService binding started by onStart and by playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; once connected, the controls are
            // refreshed and blinking resumes if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayback();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }
            // Reconciles playlists: an empty service gets this screen's list, and a service
            // already holding the same playlist lends its instance, so screen and service share
            // one object with its current index and state. A different playlist in the service is
            // left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Unlike setupList, auto-play here starts without checking whether the service is
                // stopped or paused.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    reloadOnResume = false;
                } else {
                    if (reloadOnResume) {
                        playTrack(0);
                        reloadOnResume = false;
                    }
                }
            }
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the service at the shared audio_cache.dat, passes CACHE_FILE to
            // mergeAndDelete, exposes the service to the adapter as cacheApi and starts a
            // CacheSyncTask to reconcile cache entries with this playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILE);
            cacheApi = cacheService;
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(cacheApi);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1591447005_db2ee24344.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheApi is cleared here, but cacheService keeps its reference until onStop.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Type and title reported to the base class for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591447005_db2ee24344_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Share stays as an always-visible action with its icon when shareInMenu is set, otherwise it
     * is removed. The refresh item exists only when needRefreshAction is set; if a refresh started
     * before the menu existed, the deferred spinner is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem action;

        if (shareInMenu) {
            action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before the menu is shown, checking the submenu entries that match the resolved modes,
     * so changes made from the control bar are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkId = currentShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleMenu.findItem(checkId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkId;
                switch (currentRepeatMode()) {
                    case OFF: {
                        checkId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem subItem = repeatMenu.findItem(checkId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave handled false are also passed to super. Shuffle entries always do; repeat
     * entries only when there is no playlist, in which case the mode is not changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            // Shows a no_current_track toast without moving the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text prefers what the service is playing: listening_to with its
                // now-playing text (unless that is no_track), followed by the item's URI. With no
                // track in the service, the screen playlist's current item is described instead,
                // and an empty result falls back to the app title.
                String shareMessage = "";
                // Title + URI
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item2.uri;
                    }
                } else { // Current playlist
                    if (currentPlaylist != null && currentPlaylist.currentIndex() != -1) {
                        shareMessage = describeTrack(currentPlaylist.currentItem());
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppResources.getTitle(this, appTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Saves the scroll position first so the rebuilt list can restore it, then expands the
            // playlist again.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The menu item id carries the list position and the group id the action, as set in
     * onCreateContextMenu. Handled groups return true; unknown groups and id -1 go to super. Sound
     * actions first need write-settings access, then storage permission, each carrying the group
     * number as request code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: { // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: { // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: { // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem item2 = currentPlaylist.itemAt(index);
                            if (item2 != null) {
                                String message = describeTrack(item2);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppResources.getTitle(this, appTheme));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows dialog 3; onPrepareDialog then starts the lookup.
                case 6: { // General info
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.itemAt(index);
                        if (item2 != null) {
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Builds the AudioService play intent for this track and wraps it in a
                // PendingIntent, handed to the cache download to go with it; a second
                // PendingIntent that loads PLAYLIST_FILE is attached to the play intent. Each gets
                // a fresh IdGenerator code, since PendingIntents differing only in extras would
                // otherwise match and share one set of extras. With the cache service unbound, the
                // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                case 11: { // Download and play now
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.itemAt(index);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.ixlerel.dev5820.app775610.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591447005_db2ee24344_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1591447005_db2ee24344_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", pendingIntent);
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
                }
                // Queues the download on the bound service, or sends a DOWNLOAD intent with
                // AUTOPLAY false when unbound; live and non-cacheable items are skipped.
                case 12: { // Download in background
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.itemAt(index);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item2.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Needs the bound cache service; there is no intent route for cancelling.
                case 13: { // Cancel download
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem item2 = currentPlaylist.itemAt(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Play now falls through to group 15 and shares its play path.
                case 14: { // Play now
                }
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                case 16: { // Pause now
                    if ((audioService != null && currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: { // Stop now
                    if ((audioService != null && currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // For the service's current track, seeks to 0 and, with the cache bound, zeroes
                // its recorded size; for any other track only the size is zeroed, which needs the
                // cache service. The list redraws only when something changed.
                case 18: { // Reset
                    if ((audioService != null && currentPlaylist != null)) {
                        boolean refresh = false;
                        if ((currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(currentPlaylist.uriAt(index), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(currentPlaylist.uriAt(index), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes through the bound service, or through a DELETE intent when unbound.
                case 19: { // Delete cached file
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.itemAt(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the position as item id and the
     * action number as group id, which onContextItemSelected decodes. Cache entries appear only
     * for cacheable, non-live items: cancel while downloading or queued, delete when cached,
     * otherwise both download choices. Pause, stop and reset are offered only for the playlist's
     * current index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int groupId = 6;
                menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item is offered only when hasTelephony returns true, and setSound
            // refuses ringtones when it returns false.
            if (ringtoneEnabled && hasTelephony()) {
                int groupId = 1;
                menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                int groupId = 2;
                menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                int groupId = 3;
                menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                int groupId = 4;
                menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                CacheItem cached = cacheService != null && cacheService.hasItem(item.uri) ? cacheService.getCacheItem(item.uri) : null;
                if (cached != null && (cached.state == CacheItem.CacheState.DOWNLOADING || cached.state == CacheItem.CacheState.QUEUED)) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
                } else {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            if (currentPlaylist.isCurrentIndex(position)) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset);
            }
        }
    }

    private void refreshModeIndicators() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it is the same list
    private void restorePlaylistState(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service has its own instance of the same playlist, its current track is
                // carried over to the loaded list; the same object needs no syncing.
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameObject(currentPlaylist)) {
                    // A different playlist in the service is kept: return without handing over
                    // this one.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service index is trusted when it points at the service's current item;
                    // otherwise that item is searched in the new list, first with indexOf and then
                    // by URI. E.g. service index 3 pointing elsewhere, with the playing item found
                    // at 5 in the new list, makes 5 current; a -1 result leaves the index as it
                    // is.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including the
                // same-object case.
                playlist.playerState = audioService.getState();
            }
            // Reached with no service playlist or a matching one; the loaded list becomes the
            // service's and playback bookkeeping starts from index 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Formats a share line: title, then the non-empty of album, artist and year in parentheses
     * joined by ", ", then the URI; untitled items use only the URI. E.g. title "Song", no album,
     * artist "Band", year "1999" and URI "song.mp3" give "Song (Band, 1999) song.mp3". The result
     * is always wrapped in listening_to, so even a null item yields that string around an empty
     * name.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasExtraInfo = hasAlbum || hasArtist || hasYear;
                trackName = title;
                if (hasExtraInfo) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.hasUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Asks the user to allow writing system settings; OK opens the platform's
     * manage-write-settings screen for this package with request code 50, and onActivityResult
     * resumes setSoundWithPermission with the stored request and position. Any other answer clears
     * the pending request.
     */
    private void requestWriteSettings(int requestId, final int index) {
        pendingRequestCode = requestId;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app775610"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Mirrors AudioService broadcasts in the control bar. Every broadcast is ignored unless the
     * service holds this screen's playlist, so another list's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Resets progress and buttons; the title is blanked unless it already shows
                    // no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A full refresh picks up the new duration and restarts the progress loop.
                    case Playing: {
                        refreshPlayback();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Shows play and starts blinking the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    // Pause is shown already while preparing, and progress resets for the incoming
                    // track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is unset, as it is after onStop until
                // refreshPlayback runs again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while stopped, any other text is replaced by a
                // blank unless the title already shows no_track.
                String text = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev5820.app775610.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it unchanged.
                String text = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Any broadcast matching AudioCacheService's filter just redraws the list so rows pick up new
     * cache states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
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
     * Applies PlaylistManager results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the stored modes over its own, sync with the service and rebind the list;
     * LOADED also writes it back to file and refreshes the controls, while EXPANDED ends the
     * spinner. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // Load from file
                // Computed before currentPlaylist is replaced: it records whether the service had
                // no playlist or the previous screen playlist, and only then does the service
                // receive the new one.
                boolean replacePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist restored = Audioplayer_1591447005_db2ee24344_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    currentPlaylist = restored;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    restorePlaylistState(currentPlaylist);
                    setupList();
                    refreshModeIndicators();
                    // Writes the list back so the stored copy carries the reapplied modes.
                    savePlaylistToFile();
                    if (replacePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayback();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // Load from file failed
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // Expand playlist action finished
                boolean replacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist restored = Audioplayer_1591447005_db2ee24344_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    currentPlaylist = restored;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    restorePlaylistState(currentPlaylist);
                    setupList();
                    refreshModeIndicators();
                    if (replacePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefresh();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { // Save playlist finished
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING needs handling, to end the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefresh();
                            break;
                        }
                        default:
                            // Ignored
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist track with the files on disk and with the
     * player, off the main thread. It reads cacheService, currentPlaylist and audioService
     * straight from the activity when it runs. doInBackground returns true when it changed any
     * entry, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1591447005_db2ee24344 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            AudioCacheService cacheService = activity.cacheService;
            Playlist currentPlaylist = activity.currentPlaylist;
            if (currentPlaylist != null && cacheService != null) {
                // With caching disallowed, fileExists is false for every entry, so pinned items
                // lose their pin and downloaded ones return to NONE.
                boolean cacheIsActive = CacheSettings.isCachingAllowed();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean currentPlaylistIsPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, each item is compared with
                    // AudioItem.empty() instead of a playing item.
                    AudioItem currentItem = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone loses the pin.
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheIsActive && (cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        cacheService.setItemPinned(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheIsActive && (cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(uri)).exists());
                                    if (fileExists) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // queued again; entries still marked playing or streaming that are
                                // no longer the current track become STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistIsPlaying || !sameItem)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (currentPlaylistIsPlaying && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    cacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only the file checks run; entries needing no
                    // change skip the result flag through continue.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheIsActive && (cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        cacheService.setItemPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheIsActive && (cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(uri)).exists());
                                    if (fileExists) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result is unboxed here; a cancelled task never refreshes the list.
            Boolean update = (Boolean) result;
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the screen and starts obtaining a playlist. Controls come from a ViewStub and are
     * wired to onClick; saved state restores the track info fields, the title and the refresh
     * flags. A playlist that cannot be expanded is built straight from the resource arrays, while
     * an expandable one is loaded from PLAYLIST_FILE through PlaylistManager. If the manager is
     * already busy, no request is made and only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591447005_db2ee24344_activity_title);

        Object result;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = AppResources.getThemeColor(this);
        }

        // Local copy that is also set when a pending lookup item is restored; it and the field
        // together decide maxAge below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The row to start once both playlist and service are ready; -1 means none.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Do we need to reload on resume?
        reloadOnResume = false;

        // Only start a request when PlaylistManager is idle, so recreation during a load or
        // expansion does not issue a second one.
        if (!Audioplayer_1591447005_db2ee24344_PlaylistManager.isLoading(this)) {
            // Check for playlist type
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1591447005_db2ee24344_track_types,
                    R.array.Audioplayer_1591447005_db2ee24344_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = NAME_PREFIX + "/" + "playlist_0";
                builder = builder.fromResources(this,
                        R.array.Audioplayer_1591447005_db2ee24344_track_files,
                        R.array.Audioplayer_1591447005_db2ee24344_track_titles,
                        R.array.Audioplayer_1591447005_db2ee24344_track_descriptions,
                        R.array.Audioplayer_1591447005_db2ee24344_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.id = getClass().getName();
                currentPlaylist = builder.build();
                setupList();
            } else {
                // Normally a stored playlist up to 86400000 ms (one day) old is asked for; when a
                // track info dialog is being restored, 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylistFile(maxAge);
            }
        } else {
            // Busy manager: on a fresh start expandability is recomputed, otherwise the saved
            // flags stand, and the spinner shows while it is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591447005_db2ee24344_track_types,
                        R.array.Audioplayer_1591447005_db2ee24344_track_files);
            }
            if (Audioplayer_1591447005_db2ee24344_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet; onToolbarSwatchReady applies the colours again later.
        applyThemeColors(-1);
    }

    /**
     * Loads the content ad into the same container again when the base class signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the track info state, the title and the refresh flags under the keys onCreate reads.
     * The scroll offset is read from the live dialog only while it is showing; otherwise that key
     * is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the four local receivers, each
     * guarded so a repeated onStart does not bind or register twice; onStop undoes all of it. The
     * audio bind uses the START action with player type 0. Finally refreshPlayback syncs the
     * controls with the service reference, if one is still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app775610.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is stored, so a failed bind leaves cacheBound false and
            // is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = AudioCacheService.newBroadcastFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Resets or fills the controls at once instead of waiting for the next broadcast.
        refreshPlayback();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving or expanding. Then the sync task is cancelled, both services unbound,
     * receivers unregistered, and the title and seek bar views dropped so later updates look them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1591447005_db2ee24344_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind whose connection has not arrived yet, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        hideRefresh();
    }

    /**
     * Cancels a running info lookup and drops the service reference, which onStop leaves in place.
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
     * Dispatches control bar taps. Play hands this screen's playlist to the service and plays its
     * current index, or 0 without a playlist. Previous and next go to the service only when it
     * holds this playlist; otherwise they just move the local selection and redraw the list.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.currentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in a fresh view kept in trackInfoView,
     * and 3 is an indeterminate progress dialog. Their content is filled in onPrepareDialog, which
     * runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: { // Track info progress
                ProgressDialog wd = new ProgressDialog(this);
                dialog = wd;
                wd.setMessage(getString(R.string.getting_track_info));
                wd.setIndeterminate(true);
                wd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next request
                        // creates it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, copies the track info fields into the view, showing each heading, divider and
     * text only when its value is non-empty. For dialog 3, starts a lookup for pendingTrackItem:
     * live streams query stream info unless their URI failed last time, assets are read through a
     * file descriptor, and other items are queried by URI. Results reach showTrackInfo or a
     * failure toast through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        switch (id) {
            case 2: { // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows track_has_no_title.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, restoring the offset
                            // kept in trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // Track info progress
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        final String uri = item.uri;
                        // A URI that failed before skips the lookup and shows the basic item info
                        // with no metadata.
                        if (isNewHtml(uri)) {
                            pendingTrackItem = item;
                            TrackInfoTaskListener listener = new TrackInfoTaskListener() {

                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onPostExecute(ShoutcastInfo shoutcastInfo) {
                                }

                                @Override
                                public void onPostExecute(AssetInfo assetInfo) {
                                }

                                @Override
                                public void onPostExecute(StreamInfo streamInfo) {
                                    // A null result marks the URI as bad and still shows the basic
                                    // info dialog with the metadata section empty.
                                    boolean error = streamInfo == null;
                                    if (!error) {
                                        showTrackInfo(item, streamInfo.shoutcastInfo);
                                    } else {
                                        lastBadHtml = uri;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoShoutcast = "";
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{uri});
                        } else {
                            // Show current info
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = item;
                    // For non-live items only the AssetInfo callback acts: a result shows the info
                    // dialog without stream metadata, and null shows a failure toast.
                    TrackInfoTaskListener listener = new TrackInfoTaskListener() {

                        @Override
                        public void onPreExecute() {}

                        @Override
                        public void onPostExecute(ShoutcastInfo shoutcastInfo) {}

                        @Override
                        public void onPostExecute(StreamInfo streamInfo) {}

                        @Override
                        public void onPostExecute(AssetInfo assetInfo) {

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (assetInfo != null) {
                                showTrackInfo(item, null);
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String toast = getString(R.string.getting_track_info_failed);
                                            Toast.makeText(Audioplayer_1591447005_db2ee24344.this,
                                                    toast, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Non-asset items are queried by URI; assets are opened from the app's assets,
                    // prefixed with the playlist folder when one is set, so folder "music" and URI
                    // "a.mp3" give "music/a.mp3".
                    if (!item.isAsset()) {
                        ItemInfoTask task = new ItemInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFile = item.uri;
                            String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Context context = Audioplayer_1591447005_db2ee24344.this;
                                        String title = context.getString(R.string.getting_track_info_not_found);
                                        String status = context.getString(R.string.status_not_happy);
                                        Toast.makeText(Audioplayer_1591447005_db2ee24344.this,
                                                String.format(title, status, item.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // No pending item: close the progress dialog and explain with a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                String message = getString(R.string.getting_track_info_no_item);
                                Toast.makeText(Audioplayer_1591447005_db2ee24344.this,
                                        message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 are the long-press groups passed through setSoundWithPermission; on
     * a grant the stored position is set as ringtone, notification or alarm sound. Pending state
     * is cleared whatever the answer, unrelated request codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // Ringtone request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Notification sound request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestWriteSettings. If
     * access is now granted and a request is pending, the flow continues with the storage
     * permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On returning to an expandable playlist, follows the manager's stored status: EXPANDED
     * expands from resources again, and SAVED loads the file with a one-day maxAge (24 * 60 * 60 *
     * 1000 = 86400000 ms). Any other status triggers nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audioplayer_1591447005_db2ee24344_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 24 * 60 * 60 * 1000L;
                    loadPlaylistFile(maxAge);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being carried over a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A titleTextColor other than -1 becomes the control bar background; statusBarColor goes to
     * applyThemeColors, where -1 means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int statusBarColor) {
        if (titleTextColor != -1) {
            accentColor = titleTextColor;
            LinearLayout controlsBarView = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlsBarView != null) {
                controlsBarView.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // This layout must supply R.id.recycler, which onCreate uses without a null check,
        // alongside the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
