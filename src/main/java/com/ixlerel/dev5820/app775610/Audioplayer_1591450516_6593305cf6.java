/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives a bound AudioService by sending it start-service intents. The UI follows
 * the service through local broadcasts. The playlist is either built directly from resource arrays
 * or loaded and expanded by the PlaylistManager service, which announces each result by broadcast
 * and hands the playlist over through its static setLoadedPlaylist/getLoadedPlaylist pair. A bound
 * AudioCacheService tracks downloads, and CacheSyncTask matches its records against the playlist
 * each time the cache connects. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so broadcasts reach this screen only while it is started.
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener. Rows therefore arrive at onItemClick and at the two-argument
 * onCreateContextMenu, where the list position stands in for the view.
 */
public class Audioplayer_1591450516_6593305cf6 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved. onCreate fills it from AppResources.getThemeColor, and the share
     * actions pass it to AppResources.getTitle when there is no track text to share.
     */
    int themeId = -1;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper. isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Created while the activity is constructed, which happens on the main thread, so posted
     * runnables run there. The dialog code posts through it so that one dialog is removed and the
     * next is shown after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    private TextView trackTitleView;
    /**
     * Holds the last text passed to setTrackTitle, even when the view was not found. It is saved
     * under "StatusText" so a recreated screen shows the same title. It is also compared with
     * R.string.no_track to decide whether a new service text may overwrite the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next point with both a playlist and a bound service starts track 0 if the
     * service is idle. Both refreshPlaylistView and onServiceConnected consume it and then clear
     * it.
     */
    private boolean pendingRefresh;
    /**
     * ARGB colour: alpha 0xdf (223 of 255, about 87% opaque) over white. applyThemeColors replaces
     * it and tintColor. The accent marks active controls and the tint marks inactive ones.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * True when the track resources must be expanded by PlaylistManager instead of being read
     * directly. It decides whether onCreate loads from file, whether onStop saves, and whether
     * onRestart reloads. It survives recreation through "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected or onStop. audioService
     * itself is not cleared on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. It keeps onStart from binding twice
     * while the connection callback is still outstanding, and it lets onStop unbind a request that
     * never connected.
     */
    private boolean bindPending = false;
    /**
     * Holds the boolean returned by bindService for the cache service, set back to true on
     * connect. onStart binds again only when it is false.
     */
    private boolean cacheBound;

    /**
     * One Toast is reused so that quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;

    /*
     * Action bar refresh
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner when it sees this flag. It is saved across recreation
     * as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /*
     * Action bar share
     */
    private boolean showShareAction = true;

    /*
     * Context menu
     */
    private boolean ringtoneEnabled = true;
    /**
     * These flags, together with ringtoneEnabled above, gate both the context-menu entries and
     * their handlers in onContextItemSelected. The ringtone entry also requires hasTelephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /*
     * Display rotation
     */
    private int displayRotation = -1;

    /*
     * Track info
     */
    boolean showingTrackInfo;
    /**
     * Inflated once per dialog creation in onCreateDialog(DIALOG_TRACK_INFO). onPrepareDialog
     * fills its fields, and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * These strings back the track info dialog. onSaveInstanceState saves them and onCreate
     * restores them, so an open dialog can be refilled after rotation without another lookup.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description area. onPrepareDialog reapplies it
     * through a posted scrollTo, and a fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is non-null while the "getting track info" progress
     * dialog is pending, and onCreate then loads the playlist with a max age of 0. It is parcelled
     * as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup in flight. The progress dialog's cancel listener and onDestroy cancel it through
     * this field, and each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup returned nothing usable. hasNewHtml
     * returns false for it, so reopening the dialog for that stream shows empty metadata at once
     * instead of fetching again. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Dominant colour last reported by onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * This screen's playlist. onServiceConnected replaces it with the service's own instance when
     * the two describe the same playlist, so index and state changes are then shared. The
     * loaded/expanded broadcasts replace it with the manager's result.
     */
    private Playlist playlist;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever runs first with both a playlist and a service, onServiceConnected or
     * refreshPlaylistView, uses it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Named preferences file that holds the shuffle and repeat modes. The list position goes into
     * the separate per-activity file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app775610.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back to OFF when nothing is stored. Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode _result = null;
        final SharedPreferences _prefs = getPrefs();
        if (_prefs != null) {
            final String _result_name = _prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            _result = Playlist.RepeatMode.valueOf(_result_name);
        }
        return _result;
    }

    /**
     * Because loadSavedRepeatMode supplies OFF as its default, it returns non-null whenever the
     * preferences object exists. In that case the stored value always wins, and the playlist and
     * service are consulted only when the preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode _result = loadSavedRepeatMode();
        if (_result != null)
            return _result;
        if (playlist != null)
            _result = playlist.repeatMode;
        else if (audioService != null)
            _result = audioService.getRepeatMode();
        else
            _result = Playlist.RepeatMode.OFF;
        return _result;
    }

    /**
     * Pushes the mode to the service and to the playlist, which may be the same object. It then
     * updates the icon and stores the mode with a synchronous commit, so the next getRepeatMode
     * already sees it. Button taps pass a message to toast, while the options menu passes null and
     * stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode _mode, String _msg) {
        if (audioService != null)
            audioService.setRepeatMode(_mode);
        if (playlist != null)
            playlist.repeatMode = _mode;
        updateRepeatIcon(_mode);
        final SharedPreferences _prefs = getPrefs();
        if (_prefs != null) {
            final SharedPreferences.Editor _editor = _prefs.edit();
            if (_editor != null) {
                _editor.putString("REPEAT_MODE", _mode.name());
                _editor.commit();
            }
        }
        if (_msg != null && _msg.length() > 0)
            showToast(_msg);
    }

    private void updateRepeatIcon(Playlist.RepeatMode _mode) {
        ImageView _indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (_indicator != null) {
            int _color = tintColor;
            // OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the repeat-one icon in
            // accentColor. ALL_TRACKS shows the plain icon in accentColor. Any other constant
            // takes the default branch, which tints with tintColor and returns early.
            switch (_mode) {
                case OFF:
                    _indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    _indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    _color = accentColor;
                    break;
                case ALL_TRACKS:
                    _indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    _indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    _color = accentColor;
                    break;
                default:
                    _indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    _indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            _indicator.setColorFilter(_color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same scheme as loadSavedRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode _result = null;
        final SharedPreferences _prefs = getPrefs();
        if (_prefs != null) {
            final String _result_name = _prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            _result = Playlist.ShuffleMode.valueOf(_result_name);
        }
        return _result;
    }

    /**
     * As with getRepeatMode, the stored value wins whenever preferences exist, so the playlist and
     * service fallbacks apply only when the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode _result = loadSavedShuffleMode();
        if (_result != null)
            return _result;
        if (playlist != null)
            _result = playlist.shuffleMode;
        else if (audioService != null)
            _result = audioService.getShuffleMode();
        else
            _result = Playlist.ShuffleMode.SEQUENTIAL;
        return _result;
    }

    /**
     * Sets the mode on this screen's playlist and shuffles it. It then sets the same mode on the
     * service's playlist, which may be a different object. Preferences are updated last so
     * getShuffleMode reflects the change.
     */
    private void setShuffleMode(Playlist.ShuffleMode _mode, String _msg) {
        Playlist _currentPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = _mode;
            if (_mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            _currentPlaylist = audioService.getPlaylist();
        if (_currentPlaylist != null) {
            _currentPlaylist.shuffleMode = _mode;
            if (_mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean _reshuffle = true;
                // The service's list is shuffled a second time only when hasSameOrder says it does
                // not already match the list just shuffled. When the service holds the same
                // object, that check keeps one shuffle from being replaced by another.
                if (playlist != null)
                    _reshuffle = !(_currentPlaylist.hasSameOrder(playlist));
                if (_reshuffle)
                    _currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(_mode);
        final SharedPreferences _prefs = getPrefs();
        if (_prefs != null) {
            final SharedPreferences.Editor _editor = _prefs.edit();
            if (_editor != null) {
                _editor.putString("PLAYLIST_MODE", _mode.name());
                _editor.commit();
            }
        }
        if (_msg != null && _msg.length() > 0)
            showToast(_msg);
    }

    /**
     * Switching to SEQUENTIAL restores the drawable and the tint. SHUFFLE keeps the current
     * drawable and only changes its colour to the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode _mode) {
        ImageButton _indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (_indicator != null) {
            int _color = accentColor;
            switch (_mode) {
                case SEQUENTIAL:
                    _indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    _color = tintColor;
                    break;
                case SHUFFLE:
                    _color = accentColor;
                    break;
                default:
                    _indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    _indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            _indicator.setColorFilter(_color, PorterDuff.Mode.SRC_IN);
        }
    }

    private AudioService audioService;

    /**
     * Turns AudioService broadcasts into UI updates. The early return drops every broadcast while
     * the service is playing some other playlist, so another screen's playback cannot move this
     * seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlayerState _state;
            String _action = intent.getAction();
            String _statusMessage;
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED".equals(_action)) {
                String _state_name = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlayerState constant name. A missing extra gives
                // valueOf a null name, which throws NullPointerException.
                _state = AudioService.PlayerState.valueOf(_state_name);
                switch (_state) {
                    // Preparing shows the now-playing text and the pause button right away, stops
                    // any pause blink and resets the time display to the start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here. The title is cleared
                    // only if it is not already the "no track" text, so that placeholder survives
                    // a stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused leaves the play button visible and starts blinking the elapsed time;
                    // Playing and Preparing stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so each row's playing, paused or
                // stopped marker matches the service.
                final RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                if (_adapter != null)
                    _adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED".equals(_action)) {
                if (seekBar != null) {
                    int _seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(_seekPosition);
                    setCurrentTime(TimeFormatter.format(_seekPosition));
                }
            } else if ("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(_action)) {
                _statusMessage = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Non-empty text is blanked while the
                // service is stopped and the title shows something else. For example, a stopped
                // service sending "Song A" while the title reads "Song B" leaves the title empty.
                if (_statusMessage == null || _statusMessage.length() == 0) {
                    _statusMessage = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    _statusMessage = "";
                }
                setTrackTitle(_statusMessage);
            } else if ("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED".equals(_action)) {
            } else if ("com.ixlerel.dev5820.app775610.broadcast.ERROR".equals(_action)) {
                _statusMessage = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                if (_statusMessage != null) {
                    setTrackTitle(_statusMessage);
                }
            }
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this is always true there.
     * From API 23 the user's per-app grant is checked.
     */
    private boolean canWriteSettings() {
        boolean _can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _can = Settings.System.canWrite(this);
        }
        return _can;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device that reports
     * PHONE_TYPE_NONE returns false, and it then loses the ringtone entry and is refused
     * TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager _telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (_telephonyManager == null ||
                _telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The binder carries the service through serviceRef. After setting the reference, this
     * callback refreshes the UI, resumes the pause blink, and reconciles the playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder _binder = (ServiceBinder)iBinder;
            audioService = (AudioService)_binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                        if (blinker != null)
                            blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist _currentPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without autostart. A service holding the
                // same playlist keeps its own instance: it is adopted here and given to the
                // adapter, so the service's current index shows in the list. A different playlist
                // in the service is left alone.
                if (_currentPlaylist == null || _currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(_currentPlaylist)) {
                    playlist = _currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final AudioListAdapter _adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (_adapter != null)
                        _adapter.setPlaylist(_currentPlaylist);
                }
                // A pending autoplay track takes priority over a pending refresh. Both flags are
                // cleared here so refreshPlaylistView will not start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    final int _trackIndex = pendingAutoPlayTrack;
                    pendingAutoPlayTrack = -1;
                    playTrack(_trackIndex);
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    pendingRefresh = false;
                    playTrack(0);
                }
            }
            // The icons are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * Any cache broadcast matching AudioCacheService.newBroadcastFilter redraws every row, since
     * the adapter reads each row's cache state through the cache API.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String _action = intent.getAction();
            if ("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET".equals(_action)) {
            } else if ("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR".equals(_action)) {
            }
        }
    }

    /**
     * Handles the replies from the PlaylistManager service. The loaded or expanded playlist is not
     * in the intent: it is read from the manager's static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _status;
            Playlist _loadedPlaylist;
            boolean _okayToPlay;
            final String _action = intent.getAction();
            // _okayToPlay is true only when a service is bound and holds no playlist or the same
            // one. The later audioService.setPlaylist call therefore needs no further null check.
            if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(_action)) {
                if (audioService != null) {
                    final Playlist _playlist = audioService.getPlaylist();
                    if (_playlist == null || _playlist.isSamePlaylist(playlist))
                        _okayToPlay = true;
                    else
                        _okayToPlay = false;
                } else {
                    _okayToPlay = false;
                }
                // The modes are read before the field is replaced. The new playlist object then
                // inherits the stored shuffle and repeat choices instead of whatever the file
                // held.
                final Playlist.RepeatMode _repeatMode = getRepeatMode();
                final Playlist.ShuffleMode _shuffleMode = getShuffleMode();
                _loadedPlaylist = Audioplayer_1591450516_6593305cf6_PlaylistManager.getLoadedPlaylist();
                if (_loadedPlaylist != null) {
                    playlist = _loadedPlaylist;
                    playlist.repeatMode = _repeatMode;
                    playlist.shuffleMode = _shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // Only when the service is free or already on this playlist does it get the
                    // new instance with a start index of 0; otherwise its own playlist keeps
                    // playing.
                    if (_okayToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused)
                                if (blinker != null)
                                    blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(_action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(_action)) {
                if (audioService != null) {
                    final Playlist _playlist = audioService.getPlaylist();
                    if (_playlist == null || _playlist.isSamePlaylist(playlist))
                        _okayToPlay = true;
                    else
                        _okayToPlay = false;
                } else {
                    _okayToPlay = false;
                }
                final Playlist.RepeatMode _repeatMode = getRepeatMode();
                final Playlist.ShuffleMode _shuffleMode = getShuffleMode();
                _loadedPlaylist = Audioplayer_1591450516_6593305cf6_PlaylistManager.getLoadedPlaylist();
                if (_loadedPlaylist != null) {
                    playlist = _loadedPlaylist;
                    playlist.repeatMode = _repeatMode;
                    playlist.shuffleMode = _shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (_okayToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(_action)) {
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.ERROR".equals(_action)) {
                _status = intent.getStringExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS");
                if (_status != null) {
                    final PlaylistStatus _statusCode = PlaylistStatus.valueOf(_status);
                    switch (_statusCode) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track position when the service holds the same playlist.
     */
    private void syncServicePlaylist(Playlist _loadedPlaylist) {
        if (audioService != null && _loadedPlaylist != null) {
            final Playlist _currentPlaylist = audioService.getPlaylist();
            // When the service holds nothing, the loaded playlist goes straight to the service
            // without index or state carry-over.
            if (_currentPlaylist != null) {
                Playlist.checkConsistency();
                // The index carry-over runs only when the service's playlist is a different object
                // from this screen's field. A different playlist by content ends the method, and
                // the service keeps what it has.
                if (!_currentPlaylist.isSameObject(playlist)) {
                    if (!_currentPlaylist.isSamePlaylist(_loadedPlaylist))
                        return;
                    int _listIndex = _currentPlaylist.currentIndex();
                    // The service list's own index is trusted only if the item at that index is
                    // the service's current item. Otherwise the loaded list is searched by item,
                    // then by URI. For example, with service index 2 not holding the playing item
                    // and that item at 5 in the loaded list, the index becomes 5.
                    if (_listIndex == -1
                            || !AudioItem.isSame(_currentPlaylist.itemAt(_listIndex), audioService.getCurrentItem())) {
                        final AudioItem _currentItem = audioService.getCurrentItem();
                        if (_currentItem != null) {
                            _listIndex = _loadedPlaylist.indexOf(_currentItem);
                            if (_listIndex == -1)
                                _listIndex = _loadedPlaylist.indexOfUri(_currentItem.uri);
                        } else {
                            _listIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index unchanged.
                    if (_loadedPlaylist.isValidIndex(_listIndex))
                        _loadedPlaylist.setCurrentIndex(_listIndex);
                }
                // The loaded playlist takes the service's player state, so rows drawn from it show
                // playing or paused correctly.
                _loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(_loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns false for a null or empty cache key or while the cache service is unbound. The key is
     * mapped through getFilePath before the existence check.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The single sync run in flight. onStop cancels it, and each cache connection starts a new
     * one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs in the background to bring every playlist item's cache record in line with the cache
     * settings, the files on disk and current playback. It returns a Boolean telling onPostExecute
     * whether the list must be redrawn. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1591450516_6593305cf6 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean _updated = false;
            // The playlist and cache references are read once at the start, so a playlist swapped
            // in during the run is not picked up until the next run.
            final Playlist _syncPlaylist = activity.playlist;
            final AudioCacheService _syncCache = activity.audioCacheService;

            if (_syncPlaylist != null && _syncCache != null) {
                // The settings are read once per run, so every item is judged by the same pair of
                // values.
                final boolean _keepDownloads = CacheSettings.isCachingAllowed();
                final boolean _autoDownload = CacheSettings.isAutoDownload();

                // With the service bound, the pass also corrects playback-related states. Without
                // it, only pinning is checked.
                if (activity.audioService != null) {
                    final boolean _isPlayingCurrentPlaylist = _syncPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem _currentItem;
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so isSameAs is false for every row and no row is marked as
                    // playing.
                    if (_isPlayingCurrentPlaylist)
                        _currentItem = activity.audioService.getCurrentItem();
                    else
                        _currentItem = AudioItem.empty();
                    final int _listSize = _syncPlaylist.size();
                    for (int _listIndex = 0; _listIndex < _listSize && !isCancelled(); ++_listIndex) {
                        final AudioItem _audioItem = _syncPlaylist.itemAt(_listIndex);
                        if (_audioItem == null)
                            continue;
                        final String _uri = _audioItem.uri;
                        final boolean _isCurrentItem = _audioItem.isSameAs(_currentItem);
                        if (_syncCache.hasItem(_uri)) {
                            final CacheItem _cacheItem = _syncCache.getCacheItem(_uri);
                            // A pinned record stays pinned only while caching is allowed and its
                            // file exists. A DOWNLOADED record becomes pinned under those same
                            // conditions, or is reset to NONE. For example, with caching off, a
                            // DOWNLOADED item is reset to NONE and the list is marked for redraw.
                            if (_cacheItem.pinned) {
                                if (!(_keepDownloads && activity.isCachedFileAvailable(_uri))) {
                                    _syncCache.setItemPinned(_uri, false);
                                    _updated = true;
                                }
                            } else if (_cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (_keepDownloads && activity.isCachedFileAvailable(_uri))
                                    _syncCache.setItemPinned(_uri, true);
                                else
                                    _syncCache.setItemStatus(_uri, CacheItem.CacheState.NONE);
                                _updated = true;
                            }
                            final CacheItem.CacheState _cacheState = _cacheItem.state;
                            // With auto-download on, a QUEUED, cacheable, non-live item is queued
                            // again. A record still saying PLAYING or STREAMING for an item that
                            // is not the service's current one is set to STOPPED.
                            if (_autoDownload && _cacheState == CacheItem.CacheState.QUEUED) {
                                if (_audioItem.isCacheable()
                                        && !_audioItem.source.isLive()) {
                                    _syncCache.queueDownload(_audioItem.uri);
                                }
                            } else if ((_cacheState == CacheItem.CacheState.PLAYING
                                    || _cacheState == CacheItem.CacheState.STREAMING)
                                    && (!_isPlayingCurrentPlaylist || !_isCurrentItem)) {
                                _syncCache.setItemStatus(_uri, CacheItem.CacheState.STOPPED);
                                _updated = true;
                            }
                        }
                        // The current item's state is then taken from the service itself:
                        // STREAMING or PLAYING while playing, PAUSED while paused. This applies
                        // even when no cache record existed before.
                        if (_isPlayingCurrentPlaylist && _isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    _syncCache.setItemStatus(_uri, CacheItem.CacheState.STREAMING);
                                else
                                    _syncCache.setItemStatus(_uri, CacheItem.CacheState.PLAYING);
                                _updated = true;
                            } else if (activity.audioService.isPaused()) {
                                _syncCache.setItemStatus(_uri, CacheItem.CacheState.PAUSED);
                                _updated = true;
                            }
                        }
                    }
                } else {
                    // No bound service: only the pinning pass runs, and playback states are left
                    // as they are.
                    final int _listSize = _syncPlaylist.size();
                    for (int _listIndex = 0; _listIndex < _listSize && !isCancelled(); ++_listIndex) {
                        final AudioItem _audioItem = _syncPlaylist.itemAt(_listIndex);
                        if (_audioItem == null)
                            continue;
                        final String _uri = _audioItem.uri;
                        if (_syncCache.hasItem(_uri)) {
                            final CacheItem _cacheItem = _syncCache.getCacheItem(_uri);
                            if (_cacheItem.pinned) {
                                if (!(_keepDownloads && activity.isCachedFileAvailable(_uri))) {
                                    _syncCache.setItemPinned(_uri, false);
                                    _updated = true;
                                }
                            } else if (_cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (_keepDownloads && activity.isCachedFileAvailable(_uri))
                                    _syncCache.setItemPinned(_uri, true);
                                else
                                    _syncCache.setItemStatus(_uri, CacheItem.CacheState.NONE);
                                _updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService _cacheService = activity.audioCacheService;
            }

            // The returned object is always a Boolean, which onPostExecute unboxes.
            return _updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object _result) {
            Boolean _updated = (Boolean) _result;
            // A cancelled run never redraws, and neither does a run that changed nothing.
            if (!isCancelled() && _updated && activity.recyclerView != null) {
                RecyclerView.Adapter _adapter = activity.recyclerView.getAdapter();
                if (_adapter != null)
                    _adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gets the cache service from the binder's serviceRef. The cache API is handed to the adapter
     * if one exists; otherwise refreshPlaylistView supplies it from pendingTask when it creates
     * the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder _binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)_binder.serviceRef.get();
            cacheBound = true;

            // setCurrentFile is called before mergeAndDelete. The reconcile task starts only after
            // both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1591450516_6593305cf6_cache.dat");
            pendingTask = audioCacheService;
            if (recyclerView != null && recyclerView.getAdapter() != null)
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(pendingTask);
            // A fresh task is needed on each connection because an AsyncTask instance can execute
            // only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1591450516_6593305cf6.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and the API reference are cleared; the adapter keeps the API it was
            // given.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * The AudioCacheApi passed to the adapter. It is null until the cache service connects and
     * again after it disconnects.
     */
    private AudioCacheApi pendingTask;
    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Shared by the storage-permission and write-settings flows. The request code is 1 (ringtone),
     * 2 (notification) or 3 (alarm), and the track index is the list position; -1 in either means
     * nothing is pending. Each flow clears both when it ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null or empty text shows nothing. The Toast is created once with empty text and then reused.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached. If it is missing from the layout, the call does
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * -1 means derive the accent from the toolbar theme's primary colour; if there is no toolbar
     * theme, accentColor keeps its previous value. Because -1 equals 0xFFFFFFFF, opaque white
     * cannot be passed as an explicit accent.
     */
    private void applyThemeColors(final int _accentColor)
    {
        int _accentColor_ = _accentColor;
        int _defaultId;
        Context _themedContext;

        if (_accentColor_ == -1) {
            _defaultId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (_defaultId != 0) {
                _themedContext = ThemeUtils.getThemeContext(this, _defaultId);
                _accentColor_ = ThemeUtils.getPrimaryColor(_themedContext);
                accentColor = _accentColor_;
            }
        } else {
            accentColor = _accentColor_;
        }

        // The tint starts equal to the accent and becomes the theme's secondary colour when a
        // toolbar theme exists.
        tintColor = accentColor;
        _defaultId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (_defaultId != 0) {
            _themedContext = ThemeUtils.getThemeContext(this, _defaultId);
            tintColor = ThemeUtils.getSecondaryColor(_themedContext, accentColor);
        }

        // Transport buttons, the title and both times get the accent. Shuffle and repeat get the
        // tint here, and the update icon methods later switch an active mode to the accent.
        ImageView _button = (ImageView)findViewById(R.id.play);
        if (_button != null)
            _button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        _button = (ImageView)findViewById(R.id.pause);
        if (_button != null)
            _button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView _textView = (TextView)findViewById(R.id.track_title);
        if (_textView != null)
            _textView.setTextColor(accentColor);
        _textView = (TextView)findViewById(R.id.time_current);
        if (_textView != null)
            _textView.setTextColor(accentColor);
        _button = (ImageView)findViewById(R.id.prev);
        if (_button != null)
            _button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        _button = (ImageView)findViewById(R.id.next);
        if (_button != null)
            _button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        _button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (_button != null)
            _button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        _button = (ImageView)findViewById(R.id.indicator_repeat);
        if (_button != null)
            _button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        _textView = (TextView)findViewById(R.id.time_total);
        if (_textView != null)
            _textView.setTextColor(accentColor);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony present for TYPE_RINGTONE. Each failure shows a toast and returns. If
     * all pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int _position, int _ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem _audioItem = null;
                if (playlist.isValidIndex(_position))
                    _audioItem = playlist.itemAt(_position);
                if (_audioItem != null) {
                    int _toastLength = Toast.LENGTH_LONG;
                    // A live stream has no fixed file, so it is refused with a message naming the
                    // sound type.
                    if (_audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(_ringtoneType)), _toastLength).show();
                        return;
                    }
                    if (!hasTelephony() && _ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, _toastLength).show();
                        return;
                    }

                    Intent _serviceIntent = new Intent(this, SetRingtoneService.class);
                    _serviceIntent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_ITEM", _audioItem);
                    _serviceIntent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    _serviceIntent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_TYPE", _ringtoneType);
                    startService(_serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(_ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int _requestCode, String[] _permissions, int[] _grantResults) {
        // Request codes 1 to 3 are the values requestSetAsSound passes to requestPermissions, each
        // mapped to its RingtoneManager type. A denial or an empty result array simply drops the
        // request.
        switch (_requestCode) {
            case 1:
                if (_grantResults.length > 0
                        && _grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the list position stored by requestSetAsSound, so
                    // it goes in as the position argument. The request code chooses the
                    // RingtoneManager type.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (_grantResults.length > 0
                        && _grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (_grantResults.length > 0
                        && _grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(_requestCode, _permissions, _grantResults);
                break;
        }
        // Cleared after every result, including denials and other codes, so a later
        // onActivityResult cannot replay an old request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestSetAsSound(int _ringtoneManagerType, int _position) {
        // pendingTrackIndex holds the list position passed in.
        // pendingRequestCode holds the 1–3 request code. Both are stored first because the
        // permission callbacks receive only the request code and must read the position from here.
        // -1 in either means nothing is pending.
        pendingRequestCode = _ringtoneManagerType;
        pendingTrackIndex = _position;
        // Setting a ringtone needs WRITE_EXTERNAL_STORAGE. When it is not yet granted, this method
        // asks for it and returns; onRequestPermissionsResult finishes the job with the stored
        // position.
        int _permissionChecked = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (_permissionChecked != PackageManager.PERMISSION_GRANTED) {
            // If the user has refused before, an explanation dialog comes first. Its OK button
            // asks for the permission, while its cancel button or dismissal clears the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int _which) {
                                switch (_which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1591450516_6593305cf6.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(Audioplayer_1591450516_6593305cf6.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        _ringtoneManagerType);
                return;
            }
        }

        // With permission already granted the action runs immediately. For example, code 2 at
        // position 4 calls setAsRingtone(4, TYPE_NOTIFICATION).
        switch (_ringtoneManagerType) {
            case 1:
                setAsRingtone(_position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(_position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(_position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct run so no later callback repeats it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and explains why the "modify system settings" grant is needed. OK opens
     * that system screen for this package with request code WRITE_SETTINGS_REQUEST, and
     * onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(final int _request, final int _position) {
        pendingRequestCode = _request;
        pendingTrackIndex = _position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int _which) {
                        switch (_which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent _intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                _intent.setData(Uri.parse("package:com.ixlerel.dev5820.app775610"));
                                startActivityForResult(_intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Kept apart from the runtime permission codes 1 to 3 so the two callbacks cannot be confused.
     */
    static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The settings screen's result code is not used; the grant is checked again with
     * canWriteSettings instead.
     */
    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        if (_requestCode == WRITE_SETTINGS_REQUEST) {
            // If granted, the stored request goes through requestSetAsSound, which may still ask
            // for storage permission. For example, a pending (1, 7) becomes requestSetAsSound(1,
            // 7). If not granted, the request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(_requestCode, _resultCode, _data);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. Back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String _message,
                                      DialogInterface.OnClickListener _listener,
                                      DialogInterface.OnCancelListener _cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(_message)
                .setPositiveButton(android.R.string.ok, _listener)
                .setNegativeButton(android.R.string.cancel, _listener)
                .setOnCancelListener(_cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int _ringtoneType) {
        int _id;
        String _result = "";
        switch (_ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                _id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                _id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                _id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + _ringtoneType);
        }
        _result = getString(_id);
        return _result;
    }

    // context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19 cache and playback
    @Override
    public final void onCreateContextMenu(ContextMenu _menu, int _position) {
        if (playlist != null) {
            if (playlist.isValidIndex(_position)) {
                String _title;
                int _menuGroupId, _menuItemId;
                AudioItem _audioItem = playlist.itemAt(_position);
                if (_audioItem != null) {
                    _title = _audioItem.title;
                    _menu.setHeaderTitle(_title);
                    _menuGroupId = 6;
                    _menuItemId = 0;
                    // Track info is offered only when the item exists; otherwise the header falls
                    // back to a generic title.
                    _menu.add(_menuGroupId, _position, _menuItemId, R.string.audio_context_menu_track_info);
                } else {
                    _menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    _menuGroupId = 1;
                    _menuItemId = 0;
                    _menu.add(_menuGroupId, _position, _menuItemId, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    _menuGroupId = 2;
                    _menuItemId = 0;
                    _menu.add(_menuGroupId, _position, _menuItemId, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    _menuGroupId = 3;
                    _menuItemId = 0;
                    _menu.add(_menuGroupId, _position, _menuItemId, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    _menuGroupId = 4;
                    _menuItemId = 0;
                    _menu.add(_menuGroupId, _position, _menuItemId, R.string.audio_context_menu_share);
                }
                // Cache actions appear only for cacheable, non-live items. The choice is cancel
                // while downloading or queued, delete when a cached file exists, and otherwise the
                // two download options.
                if (_audioItem != null && _audioItem.isCacheable() && !_audioItem.source.isLive()) {
                    CacheItem _cached = audioCacheService != null && audioCacheService.hasItem(_audioItem.uri) ? audioCacheService.getCacheItem(_audioItem.uri) : null;
                    if (_cached != null && (_cached.state == CacheItem.CacheState.DOWNLOADING || _cached.state == CacheItem.CacheState.QUEUED)) {
                        _menu.add(13, _position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService != null && audioCacheService.isCached(_audioItem.uri)) {
                        _menu.add(19, _position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
                    } else {
                        _menu.add(11, _position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        _menu.add(12, _position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                // Play is always offered. Pause, stop and reset appear only on the playlist's
                // current row.
                _menu.add(14, _position, Menu.NONE, R.string.audio_context_menu_play);
                if (playlist.isCurrentIndex(_position)) {
                    _menu.add(16, _position, Menu.NONE, R.string.audio_context_menu_pause);
                    _menu.add(17, _position, Menu.NONE, R.string.audio_context_menu_stop);
                    _menu.add(18, _position, Menu.NONE, R.string.audio_context_menu_reset);
                }
            }
        }
    }

    /**
     * The item ID is the row position stored by onCreateContextMenu; -1 marks items from other
     * menus and goes to the superclass. Unknown groups return through super directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem _item) {
        boolean _result = false;
        int _itemId = _item.getItemId();
        Intent _sendIntent = null;
        String _msg = "";
        if (_itemId != -1) {
            switch (_item.getGroupId()) {
                // Groups 1 to 3 first need the write-settings grant when canWriteSettings is
                // false, and then go through requestSetAsSound with the code equal to the group.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(1, _itemId);
                        else
                            requestWriteSettingsPermission(1, _itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(2, _itemId);
                        else
                            requestWriteSettingsPermission(2, _itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(3, _itemId);
                        else
                            requestWriteSettingsPermission(3, _itemId);
                    }
                    break;
                // The share text comes from buildNowPlayingText for the chosen row and is sent as
                // an ACTION_SEND text/plain intent.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem _audioItem = playlist.itemAt(_itemId);
                            if (_audioItem != null) {
                                _msg = buildNowPlayingText(_audioItem);
                                if (_msg.length() == 0)
                                    _msg = getString(R.string.listening_to,
                                            AppResources.getTitle(this, themeId));
                                _sendIntent = new Intent();
                                _sendIntent.setAction(Intent.ACTION_SEND);
                                _sendIntent.setType("text/plain");
                                _sendIntent.putExtra(Intent.EXTRA_TEXT, _msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (_sendIntent != null)
                            startActivity(_sendIntent);
                    }
                    break;
                // The item is stored first, because showDialog then calls onPrepareDialog, which
                // reads pendingTrackItem to start the lookup.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem _audioItem = playlist.itemAt(_itemId);
                        if (_audioItem != null) {
                            pendingTrackItem = _audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Builds a deferred PLAY request for AudioService carrying the track index,
                // playlist ID, manager prefix, title and a load intent for the saved playlist
                // file. The cache service fires it when the download finishes.
                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem _playItem = playlist.itemAt(_itemId);
                        if (_playItem != null && _playItem.isCacheable() && !_playItem.source.isLive()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // being matched to, and replaced by, an earlier one built from an
                            // equal intent.
                            final int _requestCode = IdGenerator.next();
                            final Playlist _queue = playlist;
                            final String _title = _playItem.title;

                            Intent _playIntent = new Intent("com.ixlerel.dev5820.app775610.audio.action.PLAY", null, this, AudioService.class);
                            _playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", _itemId);
                            _playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);

                            if (_queue != null)
                                _playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_ID", _queue.id);

                            _playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1591450516_6593305cf6_PlaylistManager.getPrefix());

                            if (_title != null && !_title.isEmpty())
                                _playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TITLE", _title);

                            Intent _loadIntent = Audioplayer_1591450516_6593305cf6_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1591450516_6593305cf6_playlist.json");
                            PendingIntent _pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), _loadIntent, 0);
                            _playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_LOAD_INTENT", _pendingLoadIntent);

                            PendingIntent _autoplayIntent = PendingIntent.getService(this, _requestCode, _playIntent, 0);
                            if (_autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent, so the
                                // service can start and handle it without a binding.
                                if (audioCacheService != null) {
                                    audioCacheService.download(_playItem.uri, false, true, _autoplayIntent);
                                } else {
                                    Intent _cacheServiceIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    _cacheServiceIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", _playItem.uri);
                                    _cacheServiceIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", true);
                                    _cacheServiceIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", _autoplayIntent);
                                    startService(_cacheServiceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download uses queueDownload when the cache service is bound, or a
                // DOWNLOAD intent with AUTOPLAY false when it is not.
                case 12: // download
                    if (playlist != null) {
                        final AudioItem _playItem = playlist.itemAt(_itemId);
                        if (_playItem != null && _playItem.isCacheable() && !_playItem.source.isLive()) {
                            if (audioCacheService == null) {
                                Intent _cacheServiceIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                _cacheServiceIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", _playItem.uri);
                                _cacheServiceIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
                                startService(_cacheServiceIntent);
                            } else {
                                audioCacheService.queueDownload(_playItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; while unbound the selection does nothing.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem _playItem = playlist.itemAt(_itemId);
                        if (_playItem != null) {
                            audioCacheService.cancelDownload(_playItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrack(_itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track; taps on other rows are ignored.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(_itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent _pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(_pauseIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(_itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent _stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(_stopIntent);
                    }
                    break;
                // Reset seeks to 0 when the row is the current track of the playing playlist, and
                // in every case zeroes the cached size for the row's URI if the cache is bound.
                // The list is redrawn only when something changed.
                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean _updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(_itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.uriAt(_itemId), 0);
                            _updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.uriAt(_itemId), 0);
                            _updated = true;
                        }
                        if (_updated) {
                            RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                            if (_adapter != null)
                                _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deleting uses the bound service when present, or a DELETE intent that starts the
                // cache service otherwise.
                case 19: // delete file
                    if (playlist != null) {
                        final AudioItem _playItem = playlist.itemAt(_itemId);
                        if (_playItem != null) {
                            if (audioCacheService == null) {
                                Intent _cacheServiceIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                _cacheServiceIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", _playItem.uri);
                                startService(_cacheServiceIntent);
                            } else {
                                audioCacheService.deleteCachedFile(_playItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(_item);
            }
            _result = true;
        } else {
            _result = super.onContextItemSelected(_item);
        }
        return _result;
    }

    /**
     * False when either the service or the playlist is missing; otherwise the result comes from
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean _result = false;
        if (audioService != null) {
            if (playlist != null)
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    _result = true;
        }
        return _result;
    }

    /**
     * The index is set on the playlist first, so the service that receives this same object
     * already points at the chosen track. The item is then checked through the adapter, and a
     * missing adapter or item ends the call.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter _adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem _audioItem = null;
        if (_adapter != null)
            _audioItem = _adapter.getItem(position);
        if (_audioItem != null) {
            // Nothing happens without a service reference, so a row tap before the first
            // connection is ignored.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent _intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                _intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", position);
                startService(_intent);
                // trackTitleView is cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // A stale reference left after onServiceDisconnected leads here: the PLAY intent
                // is also used to bind again.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(_intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * seekBar is looked up again on every call because onStop nulls it. The enabled branch needs a
     * service playing this playlist; any other case resets the controls to the "no track" state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service duration, in the same unit as getPosition and the
                    // POSITION_CHANGED broadcasts.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int _elapsedTime = audioService.getPosition();
                    String _elapsedTimeStr;
                    // A position or duration of -1 counts as unknown and shows "0:00".
                    if (_elapsedTime != -1) {
                        seekBar.setProgress(_elapsedTime);
                        _elapsedTimeStr = TimeFormatter.format(_elapsedTime);
                    } else {
                        _elapsedTimeStr = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(_elapsedTimeStr);
                    _elapsedTime = audioService.getDuration();
                    if (_elapsedTime != -1)
                        _elapsedTimeStr = TimeFormatter.format(_elapsedTime);
                    else
                        _elapsedTimeStr = "0:00";
                    setTotalTime(_elapsedTimeStr);
                    // While playing, progressUpdater is scheduled for one second later, and it
                    // reschedules itself for as long as playback continues.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this playlist. The
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar _seekBar, int _progress, boolean _fromUser) {
                        if (_fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(_progress);
                            setCurrentTime(TimeFormatter.format(_progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar _seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar _seekBar) {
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
                stopBlinking();
                RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                if (_adapter != null)
                    _adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible. blinkVisible starts
     * false, so the first tick hides the view, the second shows it, and so on. The ticks do
     * nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ends with the time view forced visible, so a blink stopped mid-cycle never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkVisible = false;
    /**
     * Runs on the seek bar's handler once a second. It keeps rescheduling itself only while the
     * service reports playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedTime = audioService.getPosition();
                    String elapsedTimeStr;
                    // For -1, setProgress(-1) is clamped by ProgressBar to 0, and the label shows
                    // "0:00".
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        elapsedTimeStr = TimeFormatter.format(elapsedTime);
                        setCurrentTime(elapsedTimeStr);
                    } else {
                        elapsedTimeStr = "0:00";
                        seekBar.setProgress(elapsedTime);
                        setCurrentTime(elapsedTimeStr);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The pause button shows only while playing this screen's playlist; the play button is shown
     * whenever pause is hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean _show = false;
        if (isPlaying && isPlayingCurrentPlaylist())
            _show = true;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (_show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (_show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes a playlist holding only name, source, modes and ID as the manager's loaded
     * playlist, then asks the manager to expand the four resource arrays into it. The manager
     * answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent _intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audioplayer_1591450516_6593305cf6_PlaylistManager.class);
        final Playlist.PlaylistBuilder _playlistBuilder = new Playlist.PlaylistBuilder(this);
        _playlistBuilder.name = "Audioplayer_1591450516_6593305cf6/playlist_8";
        _playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        _playlistBuilder.shuffleMode = getShuffleMode();
        _playlistBuilder.repeatMode = getRepeatMode();
        // Uses the same ID as the resource-built playlist in onCreate.
        _playlistBuilder.id = getClass().getName();
        Audioplayer_1591450516_6593305cf6_PlaylistManager.setLoadedPlaylist(_playlistBuilder.build());
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591450516_6593305cf6_track_files);
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591450516_6593305cf6_track_titles);
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591450516_6593305cf6_track_descriptions);
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591450516_6593305cf6_track_types);
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591450516_6593305cf6_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(_intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once, with the cache API if the cache is already bound, and afterwards
     * only swaps its playlist. It then restores the scroll position and handles any pending
     * autoplay or refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591450516_6593305cf6));
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(pendingTask);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        boolean _okayToPlay;

        if (playlist != null && audioService != null) {
            // A pending track plays only if the service is stopped, or paused on a different
            // playlist. A pause on this same playlist is left for the user to resume. The pending
            // value is cleared either way.
            if (pendingAutoPlayTrack >= 0) {
                final int _trackIndex = pendingAutoPlayTrack;
                _okayToPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !_okayToPlay)) {
                    playTrack(_trackIndex);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Nothing pending: return without touching the service.
                if (!pendingRefresh)
                    return;
                _okayToPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !_okayToPlay))
                    playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Reads the per-activity preferences file written by saveListPosition; 0 when nothing is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences _preferences = getPreferences(MODE_PRIVATE);
        if (_preferences != null) {
            int _index = _preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(_index);
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, becomes 0. The
     * playlist's state and current index are stored with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            SharedPreferences.Editor _editor;
            int _index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (_index == -1)
                _index = 0;
            SharedPreferences _preferences = getPreferences(MODE_PRIVATE);
            if (_preferences != null) {
                _editor = _preferences.edit();
                if (_editor != null) {
                    _editor.putInt("listIndex", _index);
                    if (playlist != null) {
                        _editor.putString("playerState", playlist.playerState.name());
                        _editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    _editor.commit();
                }
            }
        }
    }

    /**
     * With the menu item present, its action view becomes the progress layout. Otherwise the
     * request is remembered, and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshProgress() {
        boolean _waitForReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            _waitForReady = false;
        }
        startProgressWhenReady = _waitForReady;
    }

    /**
     * Also clears the remembered request so a later menu creation does not start a spinner that is
     * no longer wanted.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591450516_6593305cf6_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    static private boolean isExternalStorageMounted() {
        String _externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(_externalStorageState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the receivers, which onStart registers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591450516_6593305cf6_activity_title);

        // The controls layout is inflated into the stub; a null result hides the stub. Because the
        // inflated ID is NO_ID, the inflated root keeps whatever ID its own layout gives it.
        final ViewStub _musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (_musicControls != null) {
            _musicControls.setLayoutResource(R.layout.music_controls);
            _musicControls.setInflatedId(View.NO_ID);
            final View _inflated = _musicControls.inflate();
            if (_inflated == null) {
                _musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are registered with this activity, and onClick tells them apart by view ID.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton _button = (ImageButton) findViewById(R.id.prev);
        if (_button != null)
            _button.setOnClickListener(this);
        _button = (ImageButton) findViewById(R.id.next);
        if (_button != null)
            _button.setOnClickListener(this);
        _button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (_button != null)
            _button.setOnClickListener(this);
        _button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (_button != null)
            _button.setOnClickListener(this);
        // The recycler view is required: later code calls recyclerView.getAdapter() without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppResources.getThemeColor(this);

        // Restores the fields that onSaveInstanceState wrote, including a pending track info
        // lookup and the menu spinner flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent _intent = getIntent();
        if (_intent != null) {
            pendingAutoPlayTrack = _intent.getIntExtra("AutoPlayTrack", -1);
            _intent.getBooleanExtra("fromNotification", false);
        }

        // No pending refresh at creation; autoplay comes only from the intent extra.
        pendingRefresh = false;
        // If the manager is already loading, probably for an earlier instance of this screen, no
        // new load starts and this screen waits for the broadcast.
        final boolean _isLoading = Audioplayer_1591450516_6593305cf6_PlaylistManager.isLoading(this);
        if (!_isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1591450516_6593305cf6_track_types, R.array.Audioplayer_1591450516_6593305cf6_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It is 0 while track
                // info is shown or pending.
                long _maxAge = (showingTrackInfo || pendingTrackItem != null) ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylist(_maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays. No
                // manager round trip or broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1591450516_6593305cf6/playlist_8";
                builder = builder.fromResources(this,
                        R.array.Audioplayer_1591450516_6593305cf6_track_files,
                        R.array.Audioplayer_1591450516_6593305cf6_track_titles,
                        R.array.Audioplayer_1591450516_6593305cf6_track_descriptions,
                        R.array.Audioplayer_1591450516_6593305cf6_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is running, a first start works out the expandable flags; a recreation
            // already has them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591450516_6593305cf6_track_types, R.array.Audioplayer_1591450516_6593305cf6_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner if the running job is an expansion.
            if (Audioplayer_1591450516_6593305cf6_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display _display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (_display != null)
            displayRotation = _display.getRotation();

        // -1 makes applyThemeColors derive the accent from the toolbar theme; onToolbarSwatchReady
        // may apply a swatch colour later.
        applyThemeColors(-1);
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A dominant colour of -1 leaves the controls' background alone. The accent is always passed
     * on, and -1 there means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    /**
     * Dialog IDs for the managed showDialog/removeDialog pair. The track info result uses one ID
     * and the progress dialog during lookup uses the other.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int _id) {
        Dialog _dialog = null;
        switch (_id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown. OK and cancel both clear showingTrackInfo so it is not restored
                // after rotation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                _dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface _dialog, int _which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface _dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress while the lookup runs. Cancelling it stops the task and
                // removes the dialog, so the next showDialog builds a fresh one.
                _dialog = new ProgressDialog(this);
                ((ProgressDialog)_dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)_dialog).setIndeterminate(true);
                _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface _dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                _dialog = super.onCreateDialog(_id);
                break;
        }
        return _dialog;
    }

    /**
     * For DIALOG_TRACK_INFO this fills the stored fields into the view. For
     * DIALOG_GETTING_TRACK_INFO it starts the lookup that later switches to the info dialog.
     */
    @Override
    protected void onPrepareDialog(final int _id, final Dialog _dialog) {
        super.onPrepareDialog(_id, _dialog);
        switch (_id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true and the view exists. Each section's
                // heading, divider and text are hidden together when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    View heading = null;
                    View line = null;
                    TextView textView = null;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // text; scrolling right away could be clamped to a shorter height.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // The lookup starts here rather than in onContextItemSelected, so a dialog restored
            // after recreation starts the lookup again.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                // With no item the dialog is removed through a post, because removing it inside
                // its own prepare callback is avoided.
                if (item == null) {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    break;
                }
                // Live streams take the stream metadata path, and the item is never looked up as a
                // file.
                if (item.source.isLive()) {
                    // A stream whose last lookup came back empty skips the network and is shown at
                    // once with empty metadata.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final TrackInfoTaskListener streamListener = new TrackInfoTaskListener() {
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
                                ShoutcastInfo metadata = streamInfo == null ? null : streamInfo.shoutcastInfo;
                                // A null result or the shared empty instance records the URI as
                                // bad; the dialog is then shown without metadata.
                                if (metadata == null || metadata == ShoutcastInfo.empty())
                                    lastBadHtml = item.uri;
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }
                pendingTrackItem = item;
                final TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(ShoutcastInfo shoutcastInfo) {
                    }

                    @Override
                    public void onPostExecute(StreamInfo streamInfo) {
                    }

                    @Override
                    public void onPostExecute(AssetInfo assetInfo) {
                        // A failed lookup (null) shows the item without tags.
                        final String title = assetInfo == null ? null : assetInfo.title;
                        final String artist = assetInfo == null ? null : assetInfo.artist;
                        final String album = assetInfo == null ? null : assetInfo.album;
                        final String year = assetInfo == null ? null : assetInfo.year;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty tag title falls back to the playlist title. The
                                    // stream section is blanked and the description comes from the
                                    // playlist item.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through a file descriptor from the AssetManager; other
                // items go to ItemInfoTask by URI.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder prefixes the path. For example, folder "tracks" with
                        // URI "a.mp3" opens "tracks/a.mp3".
                        if (folder != null && !"".equals(folder))
                            url = folder + "/" + url;
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup ends before it started, and
                        // a posted step removes the progress dialog and shows an error toast.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                    }
                } else {
                    ItemInfoTask task = new ItemInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch. The title, stream status
     * lines and description are filled before DIALOG_TRACK_INFO is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by identity and means no metadata.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream name goes under the title after a blank line. For
                        // example, "News" with the name "Station One" becomes "News", a blank
                        // line, then "Station One".
                        if (metadata.getName().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getName();
                        else
                            trackInfoTitle = item.title;
                        StringBuilder builder = new StringBuilder();
                        // online is treated as a flag: any non-zero value shows the online string.
                        // The listener, peak, max and bitrate lines follow, one per line.
                        builder.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL last recorded as returning no metadata.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent _intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1591450516_6593305cf6_PlaylistManager.class);
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591450516_6593305cf6_playlist.json");
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(_intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent for the music player type. bindPending blocks a second bind
        // while this one is still connecting.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent _intent = new Intent("com.ixlerel.dev5820.app775610.audio.action.START", null, this, AudioService.class);
            _intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
            bindService(_intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The result of bindService is kept, so a failed bind is tried again on the next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only while its field is null. onStop nulls the
        // fields, so every start registers a fresh set.
        if (cacheReceiver == null) {
            IntentFilter _filter = AudioCacheService.newBroadcastFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, _filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter _filter = new IntentFilter("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED");
            _filter.addAction("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED");
            _filter.addAction("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED");
            _filter.addAction("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED");
            _filter.addAction("com.ixlerel.dev5820.app775610.broadcast.ERROR");
            _filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, _filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter _filter = new IntentFilter("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET");
            _filter.addAction("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR");
            _filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, _filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter _filter = new IntentFilter("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            _filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            _filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            _filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            _filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.ERROR");
            _filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, _filter);
        }

        // Draws the current player state at once, before the service connection or any broadcast
        // arrives.
        updatePlayerUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can scroll back to the same row.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. A previously expanded list is expanded
     * again, and a saved one is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus _status = Audioplayer_1591450516_6593305cf6_PlaylistManager.getStatus(this);
            if (_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (_status == PlaylistStatus.SAVED) {
                long _maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(_maxAge);
            }
        }
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaylist() {
        final Intent _intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1591450516_6593305cf6_PlaylistManager.class);
        _intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591450516_6593305cf6_playlist.json");
        // The playlist goes through the manager's static field because the SAVE intent carries
        // only the file name.
        Audioplayer_1591450516_6593305cf6_PlaylistManager.setLoadedPlaylist(playlist);
        startService(_intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable) {
            if (!Audioplayer_1591450516_6593305cf6_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, so a run does not keep
        // going after its service is gone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested, whether or not it connected, so no binding outlives
        // the stop.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // The cache reference is dropped here, while audioService stays set until onDestroy.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the blink and
        // spinner stop.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null)
            blinker.stop();

        stopRefreshProgress();
    }

    /**
     * Cancels any track info lookup and drops the service reference before the base class tears
     * down.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is shown as an action with its icon when enabled. The refresh item stays only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater _menuInflater = getMenuInflater();
        _menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the base class's three-argument variant with false.
        return super.onCreateOptionsMenu(_menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current stored modes. A shuffle mode other than
     * SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle menu
        MenuItem _menuItem = menu.findItem(R.id.shuffle_mode);
        if (_menuItem != null) {
            SubMenu _subMenu = _menuItem.getSubMenu();
            if (_subMenu != null) {
                int _itemId;
                Playlist.ShuffleMode _shuffleMode = getShuffleMode();
                if (_shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    _itemId = R.id.shuffle_mode_off;
                } else {
                    _itemId = R.id.shuffle_mode_on;
                }
                _menuItem = _subMenu.findItem(_itemId);
                if (_menuItem != null)
                    _menuItem.setChecked(true);
            }
        }

        // Repeat menu
        _menuItem = menu.findItem(R.id.repeat_mode);
        if (_menuItem != null) {
            SubMenu _subMenu = _menuItem.getSubMenu();
            if (_subMenu != null) {
                int _itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        _itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        _itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                _menuItem = _subMenu.findItem(_itemId);
                if (_menuItem != null)
                    _menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean _result = false;
        Intent _sendIntent;

        switch (item.getItemId()) {
            // The scroll position is saved first, because the expanded playlist arrives later and
            // refreshPlaylistView restores it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                _result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                _result = true;
                break;
            // The shuffle entries leave the result false, so the call also goes on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries do nothing without a playlist and then also fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    _result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    _result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    _result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent _stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(_stopIntent);
                }
                _result = true;
                break;
            // Builds share text from the service's current track when there is one. Otherwise it
            // uses the playlist's current item, and as a last resort the app title.
            case R.id.share:
                String _msg;
                String _title;
                AudioItem _currentItem;

                _msg = "";
                // The service title is used unless it is the "no track" placeholder, and the
                // current URI is appended after a space. For example, "listening to" with "Song"
                // and a URI gives "<listening-to Song> <uri>".
                if (audioService != null && audioService.hasTrack()) {
                    _title = audioService.getNowPlayingText();
                    if (_title != null && _title.length() > 0 && !_title.equals(getString(R.string.no_track)))
                        _msg = getString(R.string.listening_to, _title);
                    _currentItem = audioService.getCurrentItem();
                    if (_currentItem != null && _currentItem.hasUri()) {
                        if (_msg.length() > 0)
                            _msg += " "; // separate title from uri with a space
                        _msg += _currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.currentIndex() != -1) {
                        _currentItem = playlist.currentItem();
                        _msg = buildNowPlayingText(_currentItem);
                    }
                }
                // An empty message falls back to the app title from AppResources.
                if (_msg.length() == 0)
                    _msg = getString(R.string.listening_to, AppResources.getTitle(this, themeId));
                _sendIntent = new Intent();
                _sendIntent.setAction(Intent.ACTION_SEND);
                _sendIntent.setType("text/plain");
                _sendIntent.putExtra(Intent.EXTRA_TEXT, _msg);
                startActivity(_sendIntent);
                _result = true;
                break;
            default:
                break;
        }
        // Unhandled items, and handled ones that left the result false, go to the superclass.
        return _result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the URI after a space
     * when present, and wraps the result in the listening_to string. For example, title "Song"
     * with artist "Band" and album "Live" but no year gives "Song (Band, Live)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String _trackText = "";
        if (audioItem != null) {
            final String _title = audioItem.title;
            if (_title != null && _title.length() > 0) {
                boolean _hasArtist, _hasAlbum, _hasYear;
                _hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                _hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                _hasYear = audioItem.year != null && audioItem.year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (_hasArtist || _hasAlbum || _hasYear) {
                    _trackText = _title + " " + "(";
                    if (_hasArtist) {
                        _trackText += audioItem.artist;
                        if (_hasAlbum) {
                            _trackText += ", " + audioItem.album;
                            if (_hasYear) {
                                _trackText += ", " + audioItem.year;
                            }
                        } else {
                            if (_hasYear) {
                                _trackText += ", " + audioItem.year;
                            }
                        }
                    } else {
                        if (_hasAlbum) {
                            _trackText += audioItem.album;
                            if (_hasYear) {
                                _trackText += ", " + audioItem.year;
                            }
                        } else {
                            if (_hasYear) {
                                _trackText += audioItem.year;
                            }
                        }
                    }
                    _trackText += ")";
                } else {
                    _trackText = _title;
                }
                // A title-only item still gets its URI appended after one space.
                if (audioItem.hasUri()) {
                    if (_trackText.length() > 0)
                        _trackText += " ";
                    _trackText += audioItem.uri;
                }
            } else {
                // Without a title, the URI alone is used; a null item or empty URI leaves the text
                // empty.
                final String _uri = audioItem.uri;
                if (_uri != null && _uri.length() > 0)
                    _trackText = audioItem.uri;
            }
        }
        // The result is always passed through the listening_to format, so even empty track text
        // yields that string.
        return getString(R.string.listening_to, _trackText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int _buttonId = v.getId();
            // Play hands over this playlist and asks the service to play its current index, or 0
            // without a playlist.
            if (_buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent _intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    _intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    _intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                    startService(_intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (_buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent _intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(_intent);
                }
            } else if (_buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent _intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(_intent);
                }
            } else if (_buttonId == R.id.prev) {
                // Previous and next are sent to the service only while it plays this playlist.
                // Otherwise they just move this playlist's cursor and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    Intent _intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(_intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                        if (_adapter != null)
                            _adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (_buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent _intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(_intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                        if (_adapter != null)
                            _adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (_buttonId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (_buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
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
    }

    @Override
    public final void onItemClick(final int _position) {
        // Negative positions, such as a row the adapter no longer holds, are ignored.
        if (_position < 0)
            return;
        playTrack(_position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
}
