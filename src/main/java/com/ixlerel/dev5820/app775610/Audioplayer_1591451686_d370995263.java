/*
 * Runs an audio player screen: a RecyclerView of playlist rows plus play, pause, previous, next,
 * shuffle, repeat and seek controls that steer a bound AudioService through intents and direct
 * calls. The playlist is built right away from array resources, or, when those resources call for
 * expansion, the PlaylistManager service loads, expands and saves it and reports back by local
 * broadcasts. onStart binds the audio and cache services and registers four local receivers, and
 * onStop undoes each of these, so service-driven updates only arrive between the two. Row context
 * menus reach ringtone setting behind a permission chain, sharing, cache downloads and a track
 * info dialog fed by background lookups.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * Serves as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, which is why refreshPlaylistAdapter passes this activity to
 * AudioListAdapter three times.
 */
public class Audioplayer_1591451686_d370995263 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; it is matched only in onActivityResult
     * and is kept apart from 1 to 3, which are runtime-permission codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three codes do double duty: they are stored in pendingPermissionRequest, passed as the
     * requestPermissions code, and mapped back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM in both onRequestPermissionsResult and setTrackWithStoragePermission.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * IDM_ values are context-menu group ids, while each entry's item id carries the playlist row
     * index; onContextItemSelected switches on the group and reads the row back from the item id.
     */
    private static final int IDM_RINGTONE = 1;
    private static final int IDM_NOTIFICATION = 2;
    private static final int IDM_ALARM = 3;
    private static final int IDM_SHARE = 4;
    private static final int IDM_TRACK_INFO = 6;
    private static final int IDM_DOWNLOAD = 11;
    private static final int IDM_QUEUE_ITEM = 12;
    private static final int IDM_CANCEL_DOWNLOAD = 13;
    private static final int IDM_PLAY_ITEM = 14;
    /**
     * IDM_PLAY_ITEM_FILE shares IDM_PLAY_ITEM's handler in onContextItemSelected;
     * onCreateContextMenu adds only the plain play entry.
     */
    private static final int IDM_PLAY_ITEM_FILE = 15;
    private static final int IDM_PAUSE_ITEM = 16;
    private static final int IDM_STOP_ITEM = 17;
    private static final int IDM_RESET_POSITION = 18;
    private static final int IDM_DELETE_CACHED_FILE = 19;

    /**
     * Managed dialog id passed to showDialog; the progress dialog for a running lookup uses the
     * literal id 3 throughout.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    // SavedInstanceState keys
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Each key below is written in onSaveInstanceState and read back in onCreate;
     * STATE_START_PROGRESS_IN_ONCREATE carries progressWhenReady and STATE_NEED_REFRESH_ACTION
     * carries refreshPending.
     */
    private static final String STATE_SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_V = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_IN_ONCREATE = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Starts at -1 so onCreate fills it from AppResources once; share messages pass it to
     * AppResources.getTitle when no track text is available.
     */
    int themeColorIndex = -1;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;

    /**
     * Set in onCreate, before onStart runs; every receiver below registers through it in onStart
     * and unregisters in onStop, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null whenever its receiver is not registered; onStart tests for null
     * to avoid registering twice, and onStop nulls it after unregistering.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Taken from the binder in onServiceConnected. onStop unbinds but leaves this reference set
     * and only onDestroy clears it, so a non-null value does not by itself mean a live binding;
     * serviceBound tracks that.
     */
    private AudioService audioService;
    /**
     * Holds bindService's return value from onStart and is set true again on connect; onStop only
     * unbinds the cache service while this is true.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * A fresh task is started on every cache-service connect and cancelled in onStop; this field
     * holds the latest one.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own list. onServiceConnected may replace it with the service's instance when
     * reattaching, a load or expand broadcast replaces it with the PlaylistManager's list, and it
     * stays null while the manager is still working.
     */
    private Playlist playlist;
    /**
     * True when the track types and files resources require the PlaylistManager to build the list;
     * it decides between loading and building directly in onCreate, saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * -1 means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row index parked while the permission dialogs run; reset to -1 together with
     * pendingPermissionRequest whenever the flow ends or is declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The view fields below are looked up lazily by their setters; onStop nulls trackTitleView and
     * the seek bar so the next use finds the views again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton btnPlay;
    private ImageButton btnPause;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the visible one
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null when that item is removed;
     * startRefreshAnimation falls back to the progressWhenReady flag while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Default tint until applyThemeColors replaces it from the theme or the toolbar swatch;
     * primary marks active controls and secondary marks idle shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected; bindingInProgress covers the gap after
     * bindService is called, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * The cache service seen through AudioCacheApi and handed to the row adapter; null until the
     * cache service connects and again after it disconnects.
     */
    private AudioCacheApi trackInfoCache;

    // Option control values
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these menu flags gates its context-menu entry, and the matching handler in
     * onContextItemSelected checks it again before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * shareActionEnabled instead decides whether the toolbar share action is promoted or removed
     * in onCreateOptionsMenu.
     */
    private boolean shareActionEnabled = true;

    // UI state
    private boolean textBlinkState = false;
    /**
     * Set when the spinner is wanted before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner when it finds this set, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean refreshPending;
    /**
     * Mirrors the text last given to setTrackTitle, even if the view was missing, so
     * onSaveInstanceState can save it and several checks can compare it against R.string.no_track.
     */
    private String statusText;

    // Other controls
    private int autoPlayTrack = -1;

    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel;
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;
    private boolean retainedInstance;

    /**
     * Text shown by the info dialog; showTrackInfo fills these, onPrepareDialog reads them, and
     * onSaveInstanceState saves them so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The row whose info lookup is running or about to run. It is set before showDialog(3),
     * cleared when the lookup ends or is cancelled, and saved as a Parcelable so a recreated
     * activity still knows about it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status lookup returned nothing. It is volatile because task
     * callbacks and the UI both touch it; isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;

    /**
     * When true, the next service connect or adapter refresh starts row 0; onCreate clears it and
     * each use clears it again.
     */
    private boolean needsPlaylistRefresh;
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; dialog
     * removal and the result dialog after lookups go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService; besides recording the service it decides which playlist instance
     * both sides use and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service object itself, so the activity calls
            // AudioService methods directly.
            ServiceBinder binder = ( ServiceBinder ) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist handover, so it first shows whatever the
            // service was already playing.
            refreshPlayerUi();

            // If the service is paused on this screen's list, the current time starts blinking to
            // signal the pause.
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused ) {
                if ( blinkController != null ) {
                    blinkController.start();
                }
            }

            if ( playlist != null && audioService != null ) {

                Playlist pl = audioService.getPlaylist();
                // An empty or missing service list means nothing else is queued, so ours can be
                // handed over without interrupting anything.
                if ( pl == null || pl.size() == 0 ) {

                    // The service has no playlist yet, hand over ours
                    audioService.setPlaylist( playlist );
                    // startIndex 0 and auto-start off make the handover passive; playback only
                    // starts through an explicit play intent.
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                } else if ( playlist.isSamePlaylist( pl ) ) {

                    // Reattaching to a running service, take over its instance
                    playlist = pl;
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                    // The adapter is pointed at the service's instance too, so row highlights
                    // follow the list that is actually playing, with its current index and player
                    // state.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist( pl );
                    }
                }

                // autoPlayTrack wins over needsPlaylistRefresh, and both are cleared. For example
                // a launch with AutoPlayTrack 3 plays row 3 here once, then stores -1 so later
                // reconnects do not restart it. While playlist is still null neither flag is
                // touched, and refreshPlaylistAdapter performs the same step once the list
                // arrives.
                if ( autoPlayTrack >= 0 ) {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if ( needsPlaylistRefresh ) {
                    playTrackAt( 0 );
                    needsPlaylistRefresh = false;
                }
            }

            // Update shuffle/repeat indicators
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps its last reference and
            // bindingInProgress keeps its value, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            // The shared cache file is selected first, and then the file named after this activity
            // is passed to mergeAndDelete, so that call runs with the shared file already current.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1591451686_d370995263_cache.dat");
            // If the adapter already exists it is given the cache here; otherwise
            // refreshPlaylistAdapter passes trackInfoCache when it creates the adapter, so either
            // order of events ends with the adapter holding the cache.
            trackInfoCache = audioCacheService;
            if ( recyclerView != null && recyclerView.getAdapter() != null ) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi( trackInfoCache );
            }
            // owner is set before execute because doInBackground reads the playlist, both services
            // and hasCachedFile through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audioplayer_1591451686_d370995263.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService itself stays set here; onStop clears it when it unbinds.
            audioCacheBound = false;
            trackInfoCache = null;
        }
    };

    /**
     * Each tick flips the current-time view: a tick while textBlinkState is false hides the text,
     * the next one shows it again. Blinking starts when playback pauses on this list and ends
     * through stopTextBlink or onStop.
     */
    private BlinkTimer blinkController = new BlinkTimer( new Runnable() {

        @Override
        public void run() {

            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(
                        ( textBlinkState ) ? View.VISIBLE : View.INVISIBLE );
                textBlinkState = ! textBlinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while playback runs; it stops rescheduling itself
     * when the service is no longer playing or the seek bar was cleared in onStop.
     */
    private Runnable progressUpdater =  new Runnable() {

        @Override
        public void run() {

            if ( audioService == null ) {
                return;
            }

            if ( seekBar != null ) {

                int position = audioService.getPosition();

                // A position of -1 shows 0:00 rather than a formatted negative time.
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setCurrentTimeText( TimeFormatter.format( position ) );
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText( "0:00" );
                }

                if ( audioService.isPlaying() ) {
                    // postDelayed on the seek bar queues the next tick on that view, so it stops
                    // when the service reports it is no longer playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activities come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Reachability of the parent screen is delegated to the shared helper with the "material"
        // key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {

        // Inflates audio_main, which supplies the music_controls stub, the recycler and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        String activityTitle = getString( R.string.Audioplayer_1591451686_d370995263_activity_title );

        return activityTitle;
    }

    private static String getAnalyticsEventName() {

        // Evaluates to "audio_event": the lowercased activity type followed by a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int pixelColor) {

        // -1 means no vibrant swatch, so the controls bar keeps its layout background; pixelColor
        // goes to applyThemeColors either way, where -1 selects the toolbar theme instead.
        if ( vibrantColor != -1 ) {
            toolbarColor = vibrantColor;
            LinearLayout lytInfo = (LinearLayout) findViewById(R.id.music_controls);
            if ( lytInfo != null ) {
                lytInfo.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( pixelColor );
    }

    /**
     * Overridden with an empty body and no call to super.
     */
    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Picks primary and secondary tints and applies them to every player control. With -1 the
     * primary comes from the toolbar theme, and if no toolbar theme resolves it keeps its previous
     * value, 0xDFFFFFFF on first use.
     */
    private void applyThemeColors( int themeColor ) {

        int pageTheme;

        if ( themeColor == -1 ) {
            // Players always use the toolbar colors
            pageTheme = ThemeUtils.getToolbarTheme( this, R.attr.toolbar_theme );
            if ( pageTheme != 0 ) {
                themeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemeContext( this, pageTheme ) );
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        // The secondary tint defaults to the primary and is replaced by the theme's secondary
        // color derived from that primary when a toolbar theme exists.
        secondaryColor = primaryColor;

        pageTheme = ThemeUtils.getToolbarTheme( this, R.attr.toolbar_theme );
        if ( pageTheme != 0 ) {
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemeContext( this, pageTheme ), primaryColor );
        }

        // Primary tints the transport buttons, title and times; shuffle and repeat get the
        // secondary tint here, and the indicator updates retint them for active modes.
        ImageView btnPlay = (ImageView) findViewById(R.id.play );
        if ( btnPlay != null ) {
            btnPlay.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView btnPause = (ImageView) findViewById(R.id.pause );
        if ( btnPause != null ) {
            btnPause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        TextView txtStatus = (TextView) findViewById(R.id.track_title);
        if ( txtStatus != null ) {
            txtStatus.setTextColor( primaryColor );
        }

        TextView txtCurrent = (TextView) findViewById(R.id.time_current);
        if ( txtCurrent != null ) {
            txtCurrent.setTextColor( primaryColor );
        }

        ImageView btnPrev = (ImageView) findViewById(R.id.prev);
        if ( btnPrev != null ) {
            btnPrev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView btnNext = (ImageView) findViewById(R.id.next );
        if ( btnNext != null ) {
            btnNext.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView btnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( btnShuffle != null ) {
            btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imgRepeat != null ) {
            imgRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        TextView txtTotal = (TextView) findViewById(R.id.time_total);
        if ( txtTotal != null ) {
            txtTotal.setTextColor( primaryColor );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( View v ) {

        // A null view is ignored; otherwise the view id selects the action.
        if ( v == null ) {
            return;
        }

        final int id = v.getId();

        if ( id == R.id.play ) {

            // Start playing
            if (audioService != null) {

                // Pressing play always hands this screen's list to the service, replacing whatever
                // it held, and starts it at our current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int position = 0;
                if (playlist != null) {
                    position = playlist.currentIndex();
                }

                // TRACK_INDEX is sent exactly as playlist.currentIndex() returns it, and
                // PLAYER_TYPE 0 matches the value sent when binding in onStart.
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", position);
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {

            // Pause current play
            if ( audioService != null ) {
                // Pause and stop go to the service as startService intents; they do nothing before
                // the service has connected.
                Intent intent = new Intent( audioService.getPauseAction(), null,
                                            this, audioService.getClass() );
                startService( intent );
            }
        } else if ( id == R.id.stop ) {

            // Stop current play
            if ( audioService != null ) {
                Intent intent = new Intent( audioService.getStopAction(), null,
                        this, audioService.getClass() );
                startService( intent );
            }
        } else if ( id == R.id.prev ) {

            // While the service plays this list, previous is delegated to it. Otherwise only our
            // list's cursor moves and the rows redraw to show the new current row, without
            // starting playback.
            if ( isPlayingCurrentPlaylist() ) {
                Intent intent = new Intent( audioService.getPreviousAction(), null,
                        this, audioService.getClass() );
                startService( intent );
            } else if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Neither a playing list nor a local list exists, so the press can only be
                // reported.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ( id == R.id.next ) {

            // Same split as previous: the service advances while it plays this list, otherwise our
            // list advances with AdvanceReason.MANUAL and nothing plays.
            if ( isPlayingCurrentPlaylist() ) {
                Intent intent = new Intent( audioService.getNextAction(), null,
                        this, audioService.getClass() );
                startService( intent );
            } else if ( playlist != null ) {
                playlist.advance( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ( id == R.id.indicator_shuffle ) {

            // Toggle shuffle mode
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                // Shuffle toggles between two states, so any mode other than SEQUENTIAL turns it
                // off; the string passed becomes the toast.
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on ) );
            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off ) );
            }

        } else if ( id == R.id.indicator_repeat ) {

            // Cycle through the repeat modes
            final Playlist.RepeatMode mode = getRepeatMode();
            // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three taps return to
            // the start.
            switch ( mode ) {

                case OFF:

                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                    break;

                case ONE_TRACK:

                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                    break;

                case ALL_TRACKS:

                    setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );

        // Fetched before onStart can run, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance( Audioplayer_1591451686_d370995263.this );

        setToolbarTitle( R.string.Audioplayer_1591451686_d370995263_activity_title );

        ViewStub stub = (ViewStub) findViewById( R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing View.NO_ID keeps the id declared by the inflated layout instead of
            // replacing it.
            stub.setInflatedId( View.NO_ID );
            // If inflation yields nothing, the stub is hidden so it takes no space.
            View inflatedView = stub.inflate();
            if ( inflatedView == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need this activity as click listener.
        if ( btnPlay == null ) {
            btnPlay = (ImageButton) findViewById(R.id.play);
        }
        if ( btnPlay != null ) {
            btnPlay.setOnClickListener(this);
        }

        if ( btnPause == null ) {
            btnPause = (ImageButton) findViewById(R.id.pause);
        }
        if ( btnPause != null ) {
            btnPause.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if ( btnNext != null ) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is dereferenced without a null check here and
        // in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize( true );

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeColorIndex == -1 ) {
            themeColorIndex = AppResources.getThemeColor( this );
        }

        // Becomes true when a recreated activity was showing or fetching track info; it forces a
        // maximum age of 0 in the load request below.
        boolean startUpdateTasksForced = false;

        // Restore UI state
        if ( savedInstanceState != null ) {

            // Restoring only fills fields; showTrackInfo, onPrepareDialog and the refresh logic
            // read them later.
            showingTrackInfo = savedInstanceState.getBoolean( STATE_SHOW_TRACK_INFO );
            startUpdateTasksForced = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            // A non-null item here means a lookup was pending when the previous instance was
            // destroyed.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );

            if ( pendingTrackInfoItem != null ) {
                startUpdateTasksForced = true;
            }

            trackInfoTitle = savedInstanceState.getString( STATE_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( STATE_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( STATE_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( STATE_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLL_V, 0 );

            // The saved status text goes to the title view at once, before any service state
            // arrives.
            statusText = savedInstanceState.getString( STATE_STATUS_TEXT );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            progressWhenReady = savedInstanceState.getBoolean( STATE_START_PROGRESS_IN_ONCREATE );
            refreshPending = savedInstanceState.getBoolean( STATE_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
        }

        // Process incoming extras
        Intent intent = getIntent();
        if ( intent != null ) {
            // AutoPlayTrack, when present, is used once after both the service and the playlist
            // are ready; -1 means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;

        // Build playlist
        if( ! Audioplayer_1591451686_d370995263_PlaylistManager.isLoading( this ) ) {

            // When the manager is idle, an expandable list is requested from it asynchronously;
            // otherwise the list is built here from the parallel arrays and shown immediately.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audioplayer_1591451686_d370995263_track_types, R.array.Audioplayer_1591451686_d370995263_track_files );

            if ( playlistExpandable ) {
                // refreshPending keeps the refresh menu item, which only manager-built lists
                // offer.
                refreshPending = true;
                long maxAgeMillis;
                // Maximum age passed to the load request: 86400000 ms is 24 × 60 × 60 × 1000, one
                // day, while 0 is passed when track info was showing or pending.
                if ( startUpdateTasksForced || showingTrackInfo ) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist( maxAgeMillis );
            } else {
                // Make the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                // The name and id set here are the same ones expandPlaylist gives its seed list.
                builder.name = "Audioplayer_1591451686_d370995263/playlist_13";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                R.array.Audioplayer_1591451686_d370995263_track_files,
                                R.array.Audioplayer_1591451686_d370995263_track_titles,
                                R.array.Audioplayer_1591451686_d370995263_track_descriptions,
                                R.array.Audioplayer_1591451686_d370995263_track_types );
                // Modes come from getShuffleMode and getRepeatMode, so saved preferences decide
                // the initial shuffle and repeat state.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {

            // The manager is already busy from an earlier request, so the playlist stays null and
            // the result arrives by broadcast. On a fresh start the expandable flag is computed
            // from resources; on recreation the values restored from the bundle are kept.
            if ( savedInstanceState == null ) {
                refreshPending = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audioplayer_1591451686_d370995263_track_types,
                              R.array.Audioplayer_1591451686_d370995263_track_files );
            }

            // Give user feedback
            if ( Audioplayer_1591451686_d370995263_PlaylistManager.isExpanding( this ) ) {
                // The manager is still expanding from an earlier request, so the spinner is shown
                // until its broadcast arrives.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );

        // Rotation is read once, at creation.
        WindowManager manager = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
        Display display = manager.getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // Update colors
        applyThemeColors( -1 );
    }

    /**
     * Dialog DIALOG_TRACK_INFO shows the track info. Dialog 3 is the progress dialog shown while
     * the info is fetched; its lookup is started in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {

        LayoutInflater factory;
        ProgressDialog progressDialog;

        Dialog dlg = null;
        switch ( id ) {
            case DIALOG_TRACK_INFO:

                factory = LayoutInflater.from( this );
                // A new view is inflated each time the dialog is created and kept in
                // trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the
                // scroll position from.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                dlg = new android.support.v7.app.AlertDialog.Builder( this ).setCancelable(true).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:

                // Indeterminate because the lookup reports no progress.
                progressDialog = new ProgressDialog( this );
                dlg = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {

                        // Cancelling aborts the lookup and drops its item, so no result dialog
                        // follows; removeDialog discards the managed instance so the next
                        // showDialog(3) builds a fresh one.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog( 3 );
                        }
                    }
                } );

                break;

            default:

                dlg = super.onCreateDialog( id );
                break;
        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if ( id == DIALOG_TRACK_INFO ) {

            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if ( ! showingTrackInfo || trackInfoView == null ) {
                return;
            }

            TextView txtInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
            if ( txtInfo != null ) {
                final String infoText;
                // An empty or missing title falls back to the track_has_no_title string.
                if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                    infoText = trackInfoTitle;
                } else {
                    infoText = getString(R.string.track_has_no_title);
                }
                txtInfo.setText( infoText );
            }

            View view;
            TextView valueView;
            // Each section is a heading, a divider line and a value; all three show only when the
            // value is non-empty and are GONE otherwise, so empty fields leave no gap. The same
            // pattern repeats for album, year, status figures and description.
            view = trackInfoView.findViewById(R.id.artist_heading);
            View view2 = trackInfoView.findViewById(R.id.artist_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.VISIBLE);
                }
                if ( valueView != null ) {
                    valueView.setText(trackInfoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.GONE);
                }
                if ( valueView != null ) {
                    valueView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            view2 = trackInfoView.findViewById(R.id.album_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.VISIBLE);
                }
                if ( valueView != null ) {
                    valueView.setText(trackInfoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.GONE);
                }
                if ( valueView != null ) {
                    valueView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            view2 = trackInfoView.findViewById(R.id.year_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.VISIBLE);
                }
                if ( valueView != null ) {
                    valueView.setText(trackInfoYear);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.GONE);
                }
                if ( valueView != null ) {
                    valueView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            view2 = trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.VISIBLE);
                }
                if ( valueView != null ) {
                    valueView.setText(trackInfoShoutcast);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.GONE);
                }
                if ( valueView != null ) {
                    valueView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            view2 = trackInfoView.findViewById(R.id.description_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.VISIBLE);
                }
                if ( valueView != null ) {
                    valueView.setText(trackInfoDescription);
                    valueView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied from a posted runnable, so it runs after
                    // the description text has been laid out and there is height to scroll into.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(
                                        0, trackInfoScrollY );
                            }
                        });
                    }
                }
            } else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( view2 != null ) {
                    view2.setVisibility(View.GONE);
                }
                if ( valueView != null ) {
                    valueView.setVisibility(View.GONE);
                }
            }

        } else if ( id == 3 ) {

            // Get track information and show the result in the info dialog
            if ( pendingTrackInfoItem != null ) {

                final AudioItem item = pendingTrackInfoItem;
                // Live streams are looked up through their status page, unless this uri is the one
                // whose last lookup failed; then the dialog opens directly with empty figures.
                if ( item.source.isLive() ) {

                    if ( ! isNewBadHtml( item.uri ) ) {

                        showTrackInfo( item, ShoutcastInfo.empty() );
                    } else {

                        pendingTrackInfoItem = item;
                        TrackInfoTaskListener callback = trackInfoListener( item );

                        // The task is stored before execute so the progress dialog's cancel and
                        // onDestroy can reach it.
                        StreamInfoTask task = new StreamInfoTask( callback );

                        trackInfoTask = task;
                        task.execute( new String[] { item.uri } );
                    }
                } else {

                    pendingTrackInfoItem = item;
                    TrackInfoTaskListener callback = trackInfoListener( item );

                    // Asset tracks are opened through AssetManager, and a non-empty playlist
                    // folder prefixes the uri: folder "music" with uri "a.mp3" opens
                    // "music/a.mp3".
                    if ( item.isAsset() ) {

                        AssetInfoTask task = new AssetInfoTask( callback );
                        trackInfoTask = task;

                        try {

                            String fname = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null && ! "".equals( folder ) ) {
                                fname = folder + "/" + item.uri;
                            }

                            // openFd throws IOException when the asset cannot be opened, and the
                            // catch then shows a basic info dialog instead.
                            AssetFileDescriptor afd = getAssets().openFd( fname );
                            task.execute( new AssetFileDescriptor[] { afd } );
                        } catch ( IOException ex ) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Removal and display are posted because this runs inside
                            // onPrepareDialog for dialog 3; the posted runnable runs after that
                            // preparation ends.
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo( item, ShoutcastInfo.empty() );
                                    }
                                });
                            }
                        }
                    } else {

                        // Other tracks go to ItemInfoTask with their uri.
                        ItemInfoTask task = new ItemInfoTask( callback );
                        trackInfoTask = task;

                        task.execute( new String[] { item.uri } );
                    }
                }
            } else {

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed once this preparation ends.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }

        }
    }

    /**
     * Shows {@code item}'s info once its lookup ends: a stream's status page figures, or a file's
     * own title and description. A stream whose status page can't be read is remembered in
     * lastBadHtml, so its next lookup shows the info without the figures.
     */
    private TrackInfoTaskListener trackInfoListener( final AudioItem item ) {

        return new TrackInfoTaskListener() {

            // onPreExecute and the ShoutcastInfo result are not acted on.
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute( ShoutcastInfo shoutcastInfo ) {
            }

            @Override
            public void onPostExecute( AssetInfo assetInfo ) {
                // Asset results pass null metadata, so the dialog shows only the item's own title
                // and description.
                showTrackInfo( item, null );
            }

            @Override
            public void onPostExecute( StreamInfo streamInfo ) {
                // A null result records this uri, so isNewBadHtml is false for it next time and
                // its status lookup is skipped.
                if ( streamInfo == null ) {
                    lastBadHtml = item.uri;
                }
                showTrackInfo( item, streamInfo != null ? streamInfo.shoutcastInfo : ShoutcastInfo.empty() );
            }
        };
    }

    // Fill in the track info fields and show the info dialog
    private void showTrackInfo( final AudioItem item, final ShoutcastInfo meta ) {

        // Task completed
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Field updates and showDialog are posted so they run on the main thread whichever thread
        // delivered the result, after any removal already queued.
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is discarded before the info dialog opens.
                    removeDialog( 3 );

                    String shoutcast;
                    String lineSeparator;

                    lineSeparator = System.getProperty("line.separator");

                    // Only the ShoutcastInfo.empty() instance itself counts as no metadata, since
                    // this is a reference comparison. A null meta counts the same way.
                    if (meta != null && meta != ShoutcastInfo.empty()) {

                        // A station name adds two line breaks and the name below the title; with
                        // title "Morning" and name "Radio" the title becomes Morning, a blank
                        // line, then Radio.
                        if (meta.getName().length() > 0) {

                            trackInfoTitle = item.title + lineSeparator + lineSeparator + meta.getName();
                        } else {

                            trackInfoTitle = item.title;
                        }

                        // The status block has five lines: online or offline depending on
                        // meta.online being non-zero, current with total listeners, peak, maximum,
                        // then bitrate with no trailing separator.
                        shoutcast = (meta.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, meta.currentListeners, meta.totalListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, meta.bitrate);
                    } else {

                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every kind of lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll resets so a new dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other unlisted mode restore the plain shuffle icon with the idle tint;
     * SHUFFLE keeps the current icon and only changes the tint to primary.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( btnShuffle != null ) {

            int color;
            Drawable cornerIcon;

            switch ( mode ) {

                case SEQUENTIAL:
                    cornerIcon = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
                    btnShuffle.setImageDrawable( cornerIcon );
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    cornerIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    btnShuffle.setImageDrawable(cornerIcon);
                    color = secondaryColor;
                    btnShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btnShuffle.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * OFF and unlisted modes show the repeat icon with the idle tint; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the repeat icon, both tinted primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        int color;
        Drawable cornerIcon;

        ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imgRepeat != null ) {

            switch ( mode ) {
                case OFF:
                    cornerIcon = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
                    imgRepeat.setImageDrawable( cornerIcon );
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    cornerIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imgRepeat.setImageDrawable(cornerIcon);
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    cornerIcon = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
                    imgRepeat.setImageDrawable(cornerIcon);
                    // The final tint for ALL_TRACKS comes from the setColorFilter call after the
                    // switch, which uses primaryColor.
                    imgRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    cornerIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imgRepeat.setImageDrawable(cornerIcon);
                    color = secondaryColor;
                    imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imgRepeat.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the mode to our list, then to the service's list, redraws the indicator, persists
     * the mode under PLAYLIST_MODE and toasts the message.
     */
    private void setShuffleMode( final Playlist.ShuffleMode mode, String message ) {

        Playlist pl;
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // Our list is reshuffled on every switch to SHUFFLE, even if it was shuffled
                // already.
                playlist.shuffle();
            }
        }

        if ( audioService != null ) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }

        if ( pl != null ) {
            pl.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                Playlist compare = playlist;
                // The service's list is only shuffled when its order differs from ours or we have
                // no list. When both are the same instance, the shuffle above already changed it,
                // hasSameOrder is true and it is not shuffled a second time.
                if ( compare != null ? ! pl.hasSameOrder( compare ) : true ) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );

        SharedPreferences prefs = getPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                // commit writes before returning; getShuffleMode reads this key first, so the
                // saved value governs later reads.
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        // The options menu passes null, so menu changes raise no toast while button taps do.
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Repeat is applied through the service's setter and our list's field, then saved under
     * REPEAT_MODE; unlike shuffle, no order changes.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode, String message ) {

        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; back or an
     * outside touch goes to the separate cancel callback instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener callback ) {

        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener( callback )
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button only shows when the service is playing this screen's list; playback of
        // another list shows play. Exactly one of the two buttons is visible afterwards when both
        // exist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (btnPlay == null) {
            btnPlay = (ImageButton) findViewById(R.id.play);
        }

        if ( btnPlay != null ) {
            if ( isPlaying ) {
                btnPlay.setVisibility( View.GONE );
            } else {
                btnPlay.setVisibility( View.VISIBLE );
            }
        }

        if (btnPause == null) {
            btnPause = (ImageButton) findViewById(R.id.pause);
        }

        if ( btnPause != null ) {
            if ( isPlaying ) {
                btnPause.setVisibility( View.VISIBLE );
            } else {
                btnPause.setVisibility( View.GONE );
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml: with lastBadHtml "a", "b" gives
     * true, "a" gives false, and null gives false.
     */
    private boolean isNewBadHtml( String badHtml ) {

        boolean isNewBadHtml = false;

        if ( badHtml != null ) {
            if ( ! badHtml.equals( lastBadHtml ) ) {
                isNewBadHtml = true;
            }
        }

        return isNewBadHtml;
    }

    /**
     * The parameter named type holds the playlist row index passed in from the context menu, not a
     * RingtoneManager type. It is parked in pendingTrackIndex, and setTrackAsType later reads it
     * as the row index. requestId (1, 2 or 3) picks ringtone, notification or alarm. If the user
     * declines or cancels, both pending fields go back to -1.
     */
    private void requestWriteSettingsPermission( int requestId, final int type ) {

        pendingPermissionRequest = requestId;
        pendingTrackIndex = type;

        showConfirmDialog(getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case Dialog.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system page for this
                                // package; the outcome is read in onActivityResult by checking
                                // access again.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData( Uri.parse( "package:com.ixlerel.dev5820.app775610" ) );
                                startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // The negative button, or any other, ends the flow and clears the
                                // parked values.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        switch ( requestCode ) {
            case REQUEST_CODE_WRITE_SETTINGS:

                // Access is re-checked rather than read from the result code. If granted, the flow
                // moves on to the storage step with the parked request and row; otherwise both are
                // cleared.
                if ( canWriteSettings() ) {
                    if ( pendingPermissionRequest != -1 && pendingTrackIndex != -1 ) {
                        setTrackWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }
        // The superclass is called for every request code, including after the write-settings
        // result.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {

        switch ( requestCode ) {
            case REQUEST_CODE_SET_RINGTONE:

                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsType( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;
            case REQUEST_CODE_SET_ALARM:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsType( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The parked values are cleared after every result, including codes this activity did not
        // send.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of the ringtone flow: after write-settings access comes external storage. The
     * values are parked again because the permission callback reads pendingTrackIndex rather than
     * receiving it.
     */
    private void setTrackWithStoragePermission(int requestId, int type) {

        pendingPermissionRequest = requestId;
        pendingTrackIndex = type;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // When Android says a rationale is due, an explanation dialog comes first and its OK
            // issues the request with pendingPermissionRequest as the code; otherwise the system
            // request is made directly.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                // Show a confirmation dialog to request permission to store files
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {

                                switch ( which ) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1591451686_d370995263.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // Request permission for storage
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId );
            }
        } else {

            // Storage is already granted, so the request id maps straight to its RingtoneManager
            // type and the parked values are cleared at once.
            switch ( requestId ) {

                case REQUEST_CODE_SET_RINGTONE:
                    setTrackAsType( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case REQUEST_CODE_SET_NOTIFICATION:
                    setTrackAsType( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case REQUEST_CODE_SET_ALARM:
                    setTrackAsType( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a cellular radio; each failure shows a toast, and only passing all of them
     * starts SetRingtoneService.
     */
    private void setTrackAsType( int index, int ringtoneType ) {

        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem item;
                if ( playlist.isValidIndex( index ) ) {
                    item = playlist.itemAt( index );
                } else {
                    item = null;
                }

                if ( item != null ) {

                    if ( item.source.isLive() ) {

                        // Show failure message
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG).show();
                    } else if ( ! hasCellularRadio() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE ) {

                        // Show failure message
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    } else {
                        // The service receives the item, the playlist folder that asset paths are
                        // relative to, and the type; its outcome is broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show failure message
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and drops the text if the layout has no such view.
     */
    private void setTotalTimeText( String text ) {

        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Makes the service adopt oldPlaylist while keeping its place. The service's list is left
     * alone only when it holds different contents; a null service list, the same object or the
     * same contents all end with oldPlaylist handed over.
     */
    private void mergeQueue(Playlist oldPlaylist) {

        int index;

        if ( audioService != null && oldPlaylist != null ) {
            Playlist queue = audioService.getPlaylist();
            if ( queue != null ) {
                Playlist.checkConsistency();

                // Index work is skipped when the service already holds the current playlist
                // instance; at the receivers' call sites oldPlaylist is that instance.
                if ( ! queue.isSameObject( playlist ) ) {
                    if ( ! queue.isSamePlaylist( oldPlaylist ) ) {
                        return;
                    }

                    // Same list contents
                    index = queue.currentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is looked up in oldPlaylist
                    // by identity, then by uri: if the queue says 2 but the playing item sits at
                    // row 4, the index becomes 4.
                    if ( index == -1 || ! AudioItem.isSame( queue.itemAt( index ), audioService.getCurrentItem() ) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null ) {
                            index = oldPlaylist.indexOf(item);
                            if ( index == -1 ) {
                                index = oldPlaylist.indexOfUri( item.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Preserve the index in service
                    if ( oldPlaylist.isValidIndex( index ) ) {
                        oldPlaylist.setCurrentIndex( index );
                    }
                }

                // The service's player state is copied onto the list; saveListScroll later stores
                // it under playerState.
                oldPlaylist.playerState = audioService.getState();
            }

            // Replace the playlist
            audioService.setPlaylist(oldPlaylist);
            // startIndex 0 matches every other handover in this activity.
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the PlaylistManager to rebuild the list from resources and assets. The manager is first
     * seeded with an empty list carrying the name, modes and id this screen uses, then the EXPAND
     * intent names the four arrays and the snapshot file, with saving after expansion.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1591451686_d370995263_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audioplayer_1591451686_d370995263/playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The seed is set before startService, so it is in place before the intent can be handled.
        Audioplayer_1591451686_d370995263_PlaylistManager.setCurrentPlaylist( builder.build() );

        // Populate from resources and assets
        expandIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591451686_d370995263_track_files );
        expandIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591451686_d370995263_track_titles );
        expandIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591451686_d370995263_track_descriptions );
        expandIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591451686_d370995263_track_types );
        expandIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451686_d370995263_playlist.json" );
        expandIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( expandIntent );

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
     * every caller here passes one of those.
     */
    private String getRingtoneTypeName( int ringtoneType ) {

        int id;

        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return getString( id );
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the adapter
     * keeps its listeners and cache.
     */
    private void refreshPlaylistAdapter() {

        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {

            recyclerView.setAdapter( new AudioListAdapter(
                    Audioplayer_1591451686_d370995263.this,
                    Audioplayer_1591451686_d370995263.this,
                    Audioplayer_1591451686_d370995263.this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1591451686_d370995263 ) );
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi( trackInfoCache );
        } else {

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // The saved first visible row is restored each time the list changes.
        restoreListScroll();

        // Auto-play runs only when both the list and the service exist; while the service is
        // missing, autoPlayTrack stays set for onServiceConnected.
        if ( playlist != null && audioService != null ) {

            if ( autoPlayTrack >= 0 ) {

                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                // A stopped service, or one paused on another list, is taken over; playback or a
                // pause of this same list is left alone. autoPlayTrack is consumed either way.
                if ( audioService.isStopped() || ( audioService.isPaused() && ! samePlaylist ) ) {
                    playTrackAt( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else if ( needsPlaylistRefresh ) {

                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && ! samePlaylist ) ) {
                    playTrackAt( 0 );
                }
            } else {
                // Nothing is pending, so the method ends here.
                return;
            }
            needsPlaylistRefresh = false;
        }
    }

    // Preferences
    private SharedPreferences getPreferences() {

        SharedPreferences prefs;

        // A named file shared by all instances holds the shuffle and repeat modes.
        // restoreListScroll and saveListScroll use getPreferences(MODE_PRIVATE) instead, the
        // Activity's own per-activity file, so scroll data lives apart from the modes.
        prefs = getSharedPreferences("com.ixlerel.dev5820.app775610.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode() {

        // loadSavedRepeatMode defaults to OFF and returns null only without a preferences object,
        // so the saved value normally decides and the playlist and service are fallbacks.
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if ( repeat == null ) {
            if ( playlist != null ) {
                repeat = playlist.repeatMode;
            } else {
                if ( audioService != null ) {
                    repeat = audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // As with repeat, the saved mode wins, defaulting to SEQUENTIAL; the playlist and then the
        // service are consulted only when no preferences object exists.
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if ( shuffle == null ) {
            if ( playlist != null ) {
                shuffle = playlist.shuffleMode;
            } else {
                if ( audioService != null ) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffle;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPreferences();
        if ( prefs != null ) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            repeat = Playlist.RepeatMode.valueOf( repeatName );
        }

        return repeat;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {

        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPreferences();
        if ( prefs != null ) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf( shuffleName );
        }

        return shuffle;
    }

    private void restoreListScroll() {

        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            // Row 0 is used when no index was saved.
            int index = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }
    }

    private void saveListScroll() {

        int index;

        if ( layoutManager != null ) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as with an empty list, and that is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == -1 ) {
                index = 0;
            }

            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The list's player state and current index are saved alongside the scroll
                    // position when a playlist exists.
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
     * Rewinds the seek bar and time text to zero, looking the seek bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {

        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }

        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }

        setCurrentTimeText( "0:00" );
    }

    /**
     * This is the gate for every service-driven update here: the service must exist and hold a
     * list that isSamePlaylist accepts as ours.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {

        // Settings.System.canWrite exists only from Android 6.0 (M), so earlier versions count as
        // able to write.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
    }

    private boolean hasCellularRadio() {

        boolean result = false;

        TelephonyManager manager =
                (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
        if ( manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
            result = true;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {

        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only storage and every other state fail.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Returns false while the cache service is not bound or when the track key is null or empty.
     * The key's file path is resolved through the cache service before the existence check.
     */
    private boolean hasCachedFile( String filePath ) {

        final AudioCacheService cacheService = audioCacheService;
        return cacheService != null
                && filePath != null
                && filePath.length() > 0
                && new File( cacheService.getFilePath( filePath ) ).exists();
    }

    private void showToast( String message ) {

        if ( message != null && message.length() > 0 ) {
            // Created once with empty text and then reused.
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Without the menu item the request is stored in progressWhenReady and onCreateOptionsMenu
     * starts the spinner later; with it, the item's action view becomes the refresh_progress
     * layout.
     */
    private void startRefreshAnimation() {

        if ( refreshMenuItem == null ) {
            progressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            progressWhenReady = false;
        }
    }

    /**
     * Clearing the action view restores the normal refresh item; the deferred flag is cleared even
     * without a menu item.
     */
    private void stopRefreshAnimation() {

        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
        }

        progressWhenReady = false;
    }

    /**
     * statusText updates even when the view is missing, so the text survives into the saved state.
     */
    private void setTrackTitle( String text ) {

        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Redraws every player control from the service. While the service plays this list the seek
     * bar is enabled and synced; otherwise the controls fall back to a disabled bar, zero times
     * and the no_track title.
     */
    private void refreshPlayerUi() {

        // The seek bar is looked up on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled( true );

                // Set incoming state values
                if ( audioService.hasTrack() ) {

                    // The duration becomes the seek bar's maximum, so progress values share units
                    // with getPosition and seekTo.
                    seekBar.setMax( audioService.getDuration() );
                    // The title is only replaced when nothing meaningful is shown yet: no cached
                    // view, no status, or the no_track text. An error or metadata text already
                    // displayed stays.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString(R.string.no_track) ) ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int position = audioService.getPosition();

                    final String positionText;
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        positionText = TimeFormatter.format( position );
                    } else {
                        seekBar.setProgress( 0 );
                        positionText = "0:00";
                    }
                    setCurrentTimeText( positionText );

                    final String durationText;
                    int duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        durationText = TimeFormatter.format( duration );
                    } else {
                        durationText = "0:00";
                    }

                    setTotalTimeText( durationText );

                    // Starts the once-a-second position polling; progressUpdater keeps itself
                    // going while playback lasts.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }

                // A new listener is installed on each refresh. Only user drags act: they seek the
                // service while it still plays this list and always update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {

                        if ( fromUser && audioService != null) {

                            if ( isPlayingCurrentPlaylist() ) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons( audioService.isPlaying() );
            } else {

                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTextBlink();

                // Rows redraw so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the PlaylistManager to load the saved snapshot file, passing maxAgeMillis as the
     * maximum age extra; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand instead.
     */
    private void loadPlaylist( long maxAgeMillis ) {

        Intent loadIntent = new Intent(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1591451686_d370995263_PlaylistManager.class);

        loadIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591451686_d370995263_playlist.json" );
        loadIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( loadIntent );
    }

    /**
     * The manager's current playlist is set to ours before the SAVE intent, so the manager writes
     * this list to the snapshot file.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1591451686_d370995263_PlaylistManager.class);

        saveIntent.putExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591451686_d370995263_playlist.json" );

        Audioplayer_1591451686_d370995263_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Stops blinking only once the time view has been looked up; without a view nothing can have
     * been hidden.
     */
    private void stopTextBlink() {

        if ( blinkController != null && currentTimeView != null ) {
            blinkController.stop();

            // Keep the current time visible
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void setCurrentTimeText( String text ) {

        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved each time the screen leaves the foreground.
        saveListScroll();

        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built lists are refreshed on restart: an EXPANDED status re-expands, SAVED
        // reloads the snapshot with a one-day limit, and any other status does nothing.
        if ( playlistExpandable ) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audioplayer_1591451686_d370995263_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and reset by onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {

        super.onSaveInstanceState( outState );

        // The item is saved only while a lookup is pending, so getParcelable returns null on
        // restore otherwise.
        if ( pendingTrackInfoItem != null ) {
            outState.putParcelable( STATE_GETTING_TRACK_INFO, pendingTrackInfoItem );
        }

        outState.putString( STATE_LAST_BAD7_HTML, lastBadHtml );
        outState.putBoolean( STATE_SHOW_TRACK_INFO, showingTrackInfo );

        // Remember the scroll position of the track info dialog
        if ( showingTrackInfo && trackInfoView != null ) {
            // When the dialog is not showing the scroll key is omitted, and onCreate reads the
            // default 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( STATE_TRACK_INFO_SCROLL_V, trackInfoScrollY );
            }
        }

        outState.putString( STATE_TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( STATE_TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );

        outState.putBoolean( STATE_START_PROGRESS_IN_ONCREATE, progressWhenReady );
        outState.putBoolean( STATE_NEED_REFRESH_ACTION, refreshPending );
        outState.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        outState.putString( STATE_STATUS_TEXT, statusText );
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pick up preferences changes since last run
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the service
        if ( ! serviceBound && ! bindingInProgress ) {
            // This flag stops a second bindService call during the gap before onServiceConnected.
            // onStop clears it together with the binding.
            bindingInProgress = true;
            // The START action with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service when needed, and onServiceConnected completes the handshake.
            Intent launch = new Intent( "com.ixlerel.dev5820.app775610.audio.action.START", null,
                                        this, AudioService.class );

            launch.putExtra( "com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0 );

            bindService( launch, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if ( ! audioCacheBound ) {
            // bindService returns false when the service cannot be bound, leaving audioCacheBound
            // false so the next onStart tries again.
            audioCacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if ( cacheReceiver == null ) {
            // The cache service supplies its own filter; any matching broadcast redraws the rows.
            IntentFilter filter = AudioCacheService.newBroadcastFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver( cacheReceiver, filter );
        }

        // Track player actions
        if ( audioServiceReceiver == null ) {

            // Player broadcasts cover state, now-playing text, position, track and error changes;
            // AudioServiceReceiver ignores them unless the service plays this list.
            IntentFilter filter = new IntentFilter( "com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED" );
            filter.addAction( "com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.ixlerel.dev5820.app775610.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        // Ringtone results
        if ( ringtoneReceiver == null ) {

            IntentFilter filter = new IntentFilter( "com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            // Instantiate a new receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        // Playlist service
        if ( playlistReceiver == null ) {

            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            // Instantiate a new receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        // Get current states
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save a snapshot of the playlist
        if ( playlistExpandable && ! Audioplayer_1591451686_d370995263_PlaylistManager.isSavingOrExpanding( this ) ) {
            // A save is started only when the manager is not already saving or expanding.
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            // The sync task is cancelled because it reads this activity's fields while the
            // services are being unbound.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // A completed or pending binding is undone here. The seek bar and title views are cleared below
        // and looked up again after the restart.
        if ( serviceBound || bindingInProgress ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            bindingInProgress = false;
        }
        // audioCacheService is cleared with the binding, so later code treats the cache as
        // unavailable until the next connect.
        if ( audioCacheBound ) {
            unbindService( cacheServiceConnection );
            audioCacheBound = false;
            audioCacheService = null;
        }
        if ( cacheReceiver != null ) {
            localBroadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Blinking stops so no tick touches the view while the screen is stopped.
        if ( blinkController != null ) {
            blinkController.stop();
        }

        // The refresh spinner is stopped and its deferred request dropped.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // cancel(true) keeps AsyncTask from delivering onPostExecute, so no result dialog is
        // posted after destruction.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped only here; onStop already unbound it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container onCreate used.
        AdManager.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        // Inflate the menu_options; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // When enabled, share is forced onto the toolbar with its own icon; when disabled it is
        // removed from the menu.
        if ( shareActionEnabled ) {

            // Promote some actions to the top level
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {

            menu.removeItem( R.id.share );
        }

        // The refresh item exists only for expandable lists. Once it is found, a spinner requested
        // earlier through progressWhenReady starts now.
        if ( refreshPending ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady ) {
                startRefreshAnimation();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes menu creation.
        return super.onCreateOptionsMenu(inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        // Managed shuffle mode
        MenuItem mode = menu.findItem( R.id.shuffle_mode );
        // Each time the menu opens, the radio entries matching the current shuffle and repeat
        // modes are checked.
        if ( mode != null ) {
            SubMenu submenu = mode.getSubMenu();
            if ( submenu != null ) {
                int id;
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem selected = submenu.findItem( id );
                if ( selected != null ) {
                    selected.setChecked( true );
                }
            }
        }

        // Managed repeat mode
        mode = menu.findItem( R.id.repeat_mode );
        if ( mode != null ) {
            SubMenu submenu = mode.getSubMenu();
            if ( submenu != null ) {
                // OFF and any unlisted mode check the repeat_mode_off entry.
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch ( repeatMode ) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem selected = submenu.findItem( id );
                if ( selected != null ) {
                    selected.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {

        boolean handled = false;

        switch ( menuItem.getItemId() ) {

            case R.id.stop:

                if ( audioService != null ) {

                    Intent intent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );
                    startService(intent);
                }

                handled = true;
                break;

            // Shuffle entries leave handled false, so the superclass also receives the selection.
            case R.id.shuffle_mode_off:

                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.repeat_mode_off:

                // Repeat entries only act when a playlist exists and otherwise pass to the
                // superclass.
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if ( playlist != null ) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if ( playlist != null ) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.share:

                String message = "";
                AudioItem item;
                // With a loaded service track the message uses the now-playing text and the track
                // uri, even when the service plays another list; otherwise it describes our
                // current row. Text "Song" with uri "u" gives listening_to formatted with "Song",
                // a space, then "u".
                if ( audioService != null && audioService.hasTrack() ) {

                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder does not count as a title.
                    if ( title != null && title.length() > 0 && ! title.equals( getString( R.string.no_track ) ) ) {
                        message = getString( R.string.listening_to, title );
                    }

                    item = audioService.getCurrentItem();
                    if ( item != null && item.hasUri() ) {

                        if ( message.length() > 0 ) {
                            message += " ";
                        }

                        message += item.uri;
                    }
                } else if ( playlist != null && playlist.currentIndex() != -1 ) {
                    message = describeTrack( playlist.currentItem() );
                }

                // If nothing describes a track, the app title from AppResources fills the
                // listening_to message.
                if ( message.length() == 0 ) {
                    message = getString( R.string.listening_to, AppResources.getTitle( this, themeColorIndex) );
                }

                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, message );

                startActivity( sendIntent );
                handled = true;
                break;

            case R.id.refresh:

                // Refresh saves the scroll first so the rebuilt list reopens at the same row, then
                // re-expands from resources.
                saveListScroll();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected( menuItem );
    }

    @Override
    public final void onItemClick( final int rowIndex ) {

        // Negative row indices are ignored.
        if ( rowIndex < 0 ) {
            return;
        }

        // Play the selected track
        playTrackAt( rowIndex );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu( ContextMenu menu, int rowIndex ) {

        // No menu is built for an invalid row or a missing list.
        if ( playlist == null || ! playlist.isValidIndex( rowIndex ) ) {
            return;
        }

        AudioItem item = playlist.itemAt( rowIndex );

        String title;
        if ( item != null ) {
            title = item.title;
            menu.setHeaderTitle(title);
            // The info entry appears only when the row has an item; every entry carries rowIndex
            // as its item id.
            menu.add(IDM_TRACK_INFO, rowIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a cellular radio, the same check setTrackAsType
        // makes.
        if ( ringtoneMenuEnabled && hasCellularRadio() ) {

            menu.add(IDM_RINGTONE, rowIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if ( notificationMenuEnabled ) {

            menu.add(IDM_NOTIFICATION, rowIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if ( alarmMenuEnabled ) {

            menu.add(IDM_ALARM, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if ( shareMenuEnabled ) {

            menu.add(IDM_SHARE, rowIndex, 0, R.string.audio_context_menu_share);
        }
        // Cache entries are for cacheable, non-live items: a running or queued download offers
        // cancel, a cached file offers delete, and otherwise both download-and-play and plain
        // download are offered.
        if ( item != null && item.isCacheable() && ! item.source.isLive() ) {
            CacheItem cached = audioCacheService != null && audioCacheService.hasItem( item.uri ) ? audioCacheService.getCacheItem( item.uri ) : null;
            if ( cached != null && ( cached.state == CacheItem.CacheState.DOWNLOADING || cached.state == CacheItem.CacheState.QUEUED ) ) {
                menu.add(IDM_CANCEL_DOWNLOAD, rowIndex, 0, R.string.audio_context_menu_cancel_download);
            } else if ( audioCacheService != null && audioCacheService.isCached( item.uri ) ) {
                menu.add(IDM_DELETE_CACHED_FILE, rowIndex, 0, R.string.audio_context_menu_delete_cached_file);
            } else {
                menu.add(IDM_DOWNLOAD, rowIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(IDM_QUEUE_ITEM, rowIndex, 0, R.string.audio_context_menu_download);
            }
        }
        // Play is always offered; pause, stop and reset only for our list's current row, whether
        // or not the service is playing it.
        menu.add(IDM_PLAY_ITEM, rowIndex, 0, R.string.audio_context_menu_play);
        if ( playlist.isCurrentIndex( rowIndex ) ) {
            menu.add(IDM_PAUSE_ITEM, rowIndex, 0, R.string.audio_context_menu_pause);
            menu.add(IDM_STOP_ITEM, rowIndex, 0, R.string.audio_context_menu_stop);
            menu.add(IDM_RESET_POSITION, rowIndex, 0, R.string.audio_context_menu_reset);
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {

        int id = menuItem.getItemId();
        // Entries with item id -1 did not come from these row menus.
        if ( id == -1 ) {
            return super.onContextItemSelected( menuItem );
        }

        final int rowIndex = id;

        AudioItem item;
        switch ( menuItem.getGroupId() ) {
            // Ringtone, notification and alarm share a two-step permission chain: first
            // write-settings access, through the system screen when missing, then external
            // storage.
            case IDM_RINGTONE:

                if ( ringtoneMenuEnabled ) {
                    if (canWriteSettings()) {
                        setTrackWithStoragePermission(REQUEST_CODE_SET_RINGTONE, rowIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, rowIndex);
                    }
                }

                break;
            case IDM_NOTIFICATION:

                if ( notificationMenuEnabled ) {

                    if ( canWriteSettings() ) {
                        setTrackWithStoragePermission(REQUEST_CODE_SET_NOTIFICATION, rowIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, rowIndex);
                    }
                }

                break;
            case IDM_ALARM:

                if ( alarmMenuEnabled ) {

                    if (canWriteSettings()) {
                        setTrackWithStoragePermission(REQUEST_CODE_SET_ALARM, rowIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, rowIndex);
                    }
                }

                break;
            case IDM_SHARE:

                if ( shareMenuEnabled ) {
                    String message;
                    Intent sendIntent = null;
                    // Share for a row describes that row rather than what the service is playing.
                    if ( playlist != null ) {
                        item = playlist.itemAt(rowIndex);
                        if (item != null) {
                            message = describeTrack( item );
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppResources.getTitle(this, themeColorIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                break;

            case IDM_TRACK_INFO:

                // Track info starts with the progress dialog; onPrepareDialog for dialog 3 reads
                // pendingTrackInfoItem and launches the lookup.
                if ( playlist != null ) {
                    item = playlist.itemAt( rowIndex );
                    if ( item != null ) {

                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }

                break;

            case IDM_DOWNLOAD:

                if ( playlist != null ) {

                    // Download-and-play builds a PLAY intent for this row and hands it, wrapped in
                    // a PendingIntent, to the cache service to fire once the download is done.
                    item = playlist.itemAt( rowIndex );
                    if ( item != null && item.isCacheable() && ! item.source.isLive() ) {

                        // Download the item and play it when done
                        int requestId = IdGenerator.next();
                        Playlist queue = playlist;
                        String title = item.title;
                        Intent intent = new Intent( "com.ixlerel.dev5820.app775610.audio.action.PLAY", null,
                                this, AudioService.class);

                        intent.putExtra( "com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", rowIndex );
                        intent.putExtra( "com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0 );
                        if ( queue != null ) {
                            intent.putExtra( "com.ixlerel.dev5820.app775610.extra.PLAYLIST_ID", queue.id );
                        }
                        intent.putExtra( "com.ixlerel.dev5820.app775610.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591451686_d370995263_PlaylistManager.getActionPrefix() );
                        if ( title != null && ! title.isEmpty() ) {
                            intent.putExtra( "com.ixlerel.dev5820.app775610.extra.TITLE", title );
                        }

                        // Add a load intent
                        Intent loadIntent = Audioplayer_1591451686_d370995263_PlaylistManager.createLoadIntent(this, "Audioplayer_1591451686_d370995263_playlist.json");
                        // A pending LOAD intent for the snapshot file rides along in the play
                        // intent under PLAYLIST_LOAD_INTENT.
                        PendingIntent pendingLoad = PendingIntent.getService( this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra( "com.ixlerel.dev5820.app775610.extra.PLAYLIST_LOAD_INTENT", pendingLoad );

                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras share one record.
                        PendingIntent pendingIntent = PendingIntent.getService( this,
                                requestId, intent, 0 );
                        if ( pendingIntent != null ) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with AUTOPLAY and the
                            // pending play intent.
                            if ( audioCacheService != null ) {
                                audioCacheService.download( item.uri, false, true, pendingIntent );
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", item.uri);

                                downloadIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case IDM_QUEUE_ITEM:

                if ( playlist != null ) {

                    item = playlist.itemAt( rowIndex );
                    if ( item != null && item.isCacheable() && ! item.source.isLive() ) {

                        // Plain download uses the same two routes but without autoplay.
                        if ( audioCacheService == null ) {
                            Intent intent = new Intent( "com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra( "com.ixlerel.dev5820.app775610.extra.FROM_URI", item.uri );
                            intent.putExtra( "com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false );

                            startService( intent );
                        } else {
                            audioCacheService.queueDownload( item.uri );
                        }
                    }
                }

                break;
            case IDM_CANCEL_DOWNLOAD:

                if ( playlist != null ) {

                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if ( audioCacheService != null ) {
                        item = playlist.itemAt( rowIndex );
                        if ( item != null ) {

                            audioCacheService.cancelDownload( item.uri );
                        }
                    }
                }

                break;
            case IDM_RESET_POSITION:

                if ( audioService != null && playlist != null ) {

                    boolean refresh = false;

                    // If this row is not the service's current track on our list, only the cache's
                    // stored size for its uri is set to 0; for the current track the service also
                    // seeks to 0. Rows redraw whenever something changed.
                    if ( ! playlist.isSamePlaylist( audioService.getPlaylist() ) ||
                            ! playlist.isCurrentIndex( rowIndex ) ) {

                        if ( audioCacheService != null ) {
                            audioCacheService.setItemSize( playlist.uriAt( rowIndex ), 0 );
                            refresh = true;
                        }
                    } else {

                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );

                        if ( audioCacheService != null ) {
                            audioCacheService.setItemSize( playlist.uriAt( rowIndex ), 0 );
                        }

                        refresh = true;
                    }

                    if ( refresh ) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case IDM_DELETE_CACHED_FILE:

                if ( playlist != null ) {

                    item = playlist.itemAt( rowIndex );
                    if ( item != null ) {
                        // Deletion goes directly to a bound cache service, or as a DELETE intent
                        // when unbound.
                        if ( audioCacheService == null )
                        {
                            Intent intent = new Intent( "com.ixlerel.dev5820.app775610.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra( "com.ixlerel.dev5820.app775610.extra.FROM_URI", item.uri );

                            startService( intent );
                        } else {

                            audioCacheService.deleteCachedFile( item.uri );
                        }
                    }
                }

                break;
            // Both play entries route through playTrackAt.
            case IDM_PLAY_ITEM:
            case IDM_PLAY_ITEM_FILE:

                // Play track or file
                playTrackAt( rowIndex );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case IDM_PAUSE_ITEM:

                if ( audioService != null && playlist != null ) {
                    boolean sameList
                            = playlist.isSamePlaylist( audioService.getPlaylist() );
                    // Pause and stop only act when the service plays our list and this row is its
                    // current row.
                    if ( sameList && playlist.isCurrentIndex( rowIndex ) ) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );
                        Intent intent = new Intent( audioService.getPauseAction(), null,
                                this, audioService.getClass() );
                        startService(intent);
                    }
                }

                break;
            case IDM_STOP_ITEM:

                if ( audioService != null && playlist != null ) {

                    boolean sameList
                            = playlist.isSamePlaylist( audioService.getPlaylist() );
                    if ( sameList && playlist.isCurrentIndex( rowIndex ) ) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );
                        Intent intent = new Intent( audioService.getStopAction(), null,
                                this, audioService.getClass() );
                        startService(intent);
                    }
                }

                break;

            default:

                return super.onContextItemSelected( menuItem );
        }

        return true;
    }

    /**
     * Builds the listening_to text for a track. Without a title only the uri is used and artist,
     * album and year are skipped; with a title, the available artist, album and year follow in
     * parentheses and the uri is appended after a space.
     */
    private String describeTrack( AudioItem item ) {

        String song = "";
        String artist, album, year;
        String prompt;
        boolean hasArtist, hasAlbum, hasYear;

        if (item != null) {
            if (item.title == null || item.title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    song = item.uri;
                }
            } else {
                song = item.title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Worked example: title "Song", artist "Ann", no album, year "1999" gives "Song
                // (Ann, 1999)"; adding album "Live" gives "Song (Ann, Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    prompt = song + " (";

                    if (hasArtist) {
                        prompt += artist;

                        if (hasAlbum) {
                            prompt += ", ";
                        }
                    }

                    if (hasAlbum) {
                        prompt += album;
                    }

                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            prompt += ", ";
                        }

                        prompt += year;
                    }

                    prompt += ")";
                    song = prompt;
                }

                if (item.hasUri()) {
                    if (song.length() > 0) {
                        song += " ";
                    }

                    song += item.uri;
                }
            }
        }

        // A null item still yields listening_to formatted with an empty string.
        return getString(R.string.listening_to, song);
    }

    /**
     * Marks the row current in our list even if nothing can play yet, then hands our list to the
     * service and sends PLAY with the row index.
     */
    private void playTrackAt( int index ) {

        AudioItem item;

        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }

        // The item comes from the adapter, so a missing adapter or an index it cannot resolve
        // stops here.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            item = adapter.getItem( index );
        } else {
            item = null;
        }

        if ( item == null || audioService == null ) {
            return;
        }

        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;
        audioService.setAutoStart( false );
        Intent intent = new Intent( audioService.getPlayAction(), null,
                this, audioService.getClass() );

        intent.putExtra( "com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", index );
        startService( intent );

        // The title view is cleared so refreshPlayerUi treats the title as unset and takes the
        // service's now-playing text.
        trackTitleView = null;

        // If unbound, the same PLAY intent is used to bind and onServiceConnected refreshes the
        // UI; otherwise the UI is refreshed now.
        if ( ! serviceBound ) {
            bindingInProgress = true;
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        } else {
            refreshPlayerUi();
        }
    }

    // Synchronizes the cache states of the playlist items with the player state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; every activity field read in doInBackground
         * goes through it.
         */
        Audioplayer_1591451686_d370995263 owner;

        /**
         * Runs on a background thread and reconciles each row's cache record with its cached file
         * and with playback.
         */
        @Override
        protected final Object doInBackground( Object[] params ) {

            boolean cacheEnabled;
            boolean autoDownload;
            boolean changed = false;

            final AudioCacheService cacheService = owner.audioCacheService;
            final Playlist currentPlaylist = owner.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // means no redraw.
            if ( currentPlaylist == null || cacheService == null ) {
                return changed;
            }

            cacheEnabled = CacheSettings.isCachingAllowed();
            autoDownload = CacheSettings.isAutoDownload();

            boolean isSameList, currentTrack;
            AudioItem current;
            if ( owner.audioService != null ) {

                // Current-track matching only applies when the service plays this list; otherwise
                // the empty item is used so no row counts as current.
                isSameList = currentPlaylist.isSamePlaylist( owner.audioService.getPlaylist() );
                if ( isSameList ) {
                    current = owner.audioService.getCurrentItem();
                } else  {
                    current = AudioItem.empty();
                }

                int trackCount = currentPlaylist.size();
                for ( int trackIndex = 0; trackIndex < trackCount; trackIndex++ ) {
                    if ( isCancelled() ) {
                        break;
                    }

                    AudioItem item = currentPlaylist.itemAt( trackIndex );
                    if (item != null) {
                        String title = item.uri;

                        currentTrack = item.isSameAs( current );

                        if (cacheService.hasItem(title)) {

                            CacheItem info = cacheService.getCacheItem(title);
                            // A pinned record is unpinned once caching is disabled or its file is
                            // gone. An unpinned DOWNLOADED record becomes pinned when its file
                            // exists and caching is allowed, and is reset to NONE otherwise.
                            if (info.pinned) {
                                if (!(cacheEnabled && owner.hasCachedFile(title))) {
                                    cacheService.setItemPinned(title, false);
                                    changed = true;
                                }
                            } else if ( info.state == CacheItem.CacheState.DOWNLOADED ) {
                                if ( cacheEnabled && owner.hasCachedFile(title) ) {
                                    cacheService.setItemPinned( title, true );
                                } else {
                                    cacheService.setItemStatus( title, CacheItem.CacheState.NONE );
                                }

                                changed = true;
                            }

                            // QUEUED records are queued again when auto-download is on; a PLAYING
                            // or STREAMING record that is not the current track on this list
                            // becomes STOPPED.
                            CacheItem.CacheState state = info.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                if (item.isCacheable() && !item.source.isLive()) {
                                    cacheService.queueDownload( item.uri );
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && !(isSameList && currentTrack)) {

                                cacheService.setItemStatus( title, CacheItem.CacheState.STOPPED );
                                changed = true;
                            }
                        }

                        // Keep playing state up to date
                        if ( isSameList && currentTrack ) {
                            // While the service plays, the current track becomes STREAMING or
                            // PLAYING depending on isStreaming; while paused it becomes PAUSED;
                            // otherwise it keeps the state set above.
                            if ( owner.audioService.isPlaying() ) {

                                if (owner.audioService.isStreaming()) {
                                    cacheService.setItemStatus( title, CacheItem.CacheState.STREAMING );
                                } else {
                                    cacheService.setItemStatus( title, CacheItem.CacheState.PLAYING );
                                }

                                changed = true;

                            } else if ( owner.audioService.isPaused() ) {
                                cacheService.setItemStatus( title, CacheItem.CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }
                }
            } else {

                // Without the service only the pin rules run; rows with no cache record, and
                // unpinned records that are not DOWNLOADED, are skipped.
                int trackCount = currentPlaylist.size();
                for ( int trackIndex = 0; trackIndex < trackCount; trackIndex++ ) {
                    if ( isCancelled() ) {
                        break;
                    }

                    AudioItem item = currentPlaylist.itemAt( trackIndex );
                    if ( item != null ) {
                        String title = item.uri;

                        if ( ! cacheService.hasItem( title ) ) {
                            continue;
                        }

                        CacheItem info = cacheService.getCacheItem( title );

                        if (info.pinned) {
                            if (cacheEnabled && owner.hasCachedFile(title)) {
                                continue;
                            }

                            cacheService.setItemPinned(title, false);
                        } else {
                            if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (cacheEnabled && owner.hasCachedFile(title)) {
                                cacheService.setItemPinned(title, true);
                            } else {
                                cacheService.setItemStatus(title, CacheItem.CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute( Object result ) {

            // The cast matches doInBackground, which always returns a boolean; rows redraw only
            // when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;

            if ( ! isCancelled() && changed && owner.recyclerView != null ) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Any cache broadcast redraws all rows so they pick up new cache states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( recyclerView != null && recyclerView.getAdapter() != null ) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            // On load, merge is decided before playlist is replaced: it is true when the service
            // has no list or still holds a list matching ours, and only then does the service
            // receive the loaded list.
            if ( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

                boolean merge = false;

                if ( audioService != null ) {
                    Playlist oldest = audioService.getPlaylist();
                    if ( oldest == null || oldest.isSamePlaylist( playlist ) ) {
                        merge = true;
                    }
                }

                // Set up for preference check
                final Playlist.RepeatMode repeat = getRepeatMode();
                // Modes are captured before the swap, so saved preferences override whatever modes
                // the loaded list carries.
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                // Get the loaded playlist
                final Playlist loadedPlaylist = Audioplayer_1591451686_d370995263_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null ) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Merge from any queue
                    mergeQueue( playlist );

                    // Show everything
                    refreshPlaylistAdapter();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if ( merge ) {

                        // merge is only true when audioService was non-null at the check above.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if ( audioService != null ) {
                        if ( isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused ) {
                            if ( blinkController != null ) {
                                blinkController.start();
                            }
                        }
                    }
                }

                return;

            } else if ( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {

                // When no snapshot could be loaded, the list is rebuilt from resources instead.
                expandPlaylist();
                return;

            } else if ( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

                // Expansion follows the load path without the save and UI refresh, and the spinner
                // stops even if the manager returned no list.
                boolean merge = false;
                if ( audioService != null ) {
                    Playlist oldest = audioService.getPlaylist();
                    if ( oldest == null || oldest.isSamePlaylist( playlist ) ) {
                        merge = true;
                    }
                }

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audioplayer_1591451686_d370995263_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeQueue( playlist );

                    refreshPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Update the service
                    if ( merge ) {

                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;

            } else if ( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                return;

            } else if ( "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.broadcast.ERROR".equals( action ) ) {

                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                // spinner, and valueOf throws for a name matching no constant.
                String statusString = intent.getStringExtra( "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS" );
                if ( statusString != null ) {

                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status ) {

                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both return without changing
     * the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            if ( "com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                return;
            } else if ( "com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR".equals( action ) ) {
                return;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            AudioService.PlayerState state;
            String action = intent.getAction();

            // Only react to broadcasts about our own playlist
            if ( ! isPlayingCurrentPlaylist() ) {
                return;
            }

            if ( "com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED".equals( action ) ) {

                // Update play/pause/stop indicators
                String stateString = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                state = AudioService.PlayerState.valueOf(stateString);
                switch ( state ) {

                    // Preparing shows the service's now-playing title and the pause button and
                    // rewinds progress to 0:00.
                    case Preparing:

                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopTextBlink();
                        if ( seekBar != null ) {

                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );

                        break;

                    // Playing runs a full refresh, which also resets the seek bar maximum and
                    // restarts position polling.
                    case Playing:

                        refreshPlayerUi();
                        updatePlayPauseButtons( true );
                        stopTextBlink();

                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:

                        updatePlayPauseButtons( false );
                        if ( blinkController != null ) {
                            blinkController.start();
                        }

                        break;

                    // Stopped rewinds progress and blanks the title unless it already shows
                    // no_track.
                    case Stopped:

                        resetProgress();
                        updatePlayPauseButtons( false );
                        stopTextBlink();

                        if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED".equals( action ) ) {

                // Move seekbar and progress readout
                if ( seekBar != null ) {

                    // A missing SEEK_POSITION reads as 0.
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            } else if ( "com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String metadata = intent.getStringExtra( "com.ixlerel.dev5820.app775610.extra.NOW_PLAYING_TEXT" );

                // Empty metadata shows no_track. While the service is stopped and a custom title
                // is shown, the metadata is replaced by an empty string instead.
                if ( metadata == null || metadata.length() == 0 ) {
                    metadata = getString( R.string.no_track );
                } else {

                    if ( audioService != null ) {
                        if ( audioService.getState() == AudioService.PlayerState.Stopped ) {

                            if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
                                metadata = "";
                            }
                        }
                    }
                }

                setTrackTitle( metadata );
            } else if ( "com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED".equals( action ) ) {

                // Nothing to do
            } else if ( "com.ixlerel.dev5820.app775610.broadcast.ERROR".equals( action ) ) {

                // Show the error message
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves it unchanged.
                if ( errorMessage != null ) {

                    setTrackTitle( errorMessage );
                }
            }
        }
    }
}
