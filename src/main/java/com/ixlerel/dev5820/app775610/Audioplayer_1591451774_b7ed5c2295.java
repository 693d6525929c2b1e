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

public class Audioplayer_1591451774_b7ed5c2295 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sAutoResume = true;

    /**
     * One helper shared by every instance of this activity; only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background color for the music controls, taken from the dark muted swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Text last written to the track title by setTrackTitle; it is saved with the instance state
     * and compared with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy, so it is null until
     * the first connection and nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and nulls it, so registrations never
     * double up across start and stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Holds the result of bindService for the cache service; onStop unbinds only when it is true,
     * and a bind that returned false is tried again on the next onStart.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background reconciliation of cache records, started each time the cache service connects and
     * cancelled in onStop.
     */
    private Audioplayer_1591451774_b7ed5c2295.CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState also reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the values shown in the track info dialog; they are saved and
     * restored with the instance state so the dialog can be filled again after recreation, and
     * trackInfoScrollY brings the description back to its scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching; non-null only while a fetch is
     * pending. It survives recreation as a parcelable, and a restored value makes onCreate treat
     * the track info flow as still running.
     */
    AudioItem pendingItem;
    /**
     * Running detail fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch returned null; isNewBadHtml compares against it
     * so that stream is not queried again and empty info is shown instead. It is written from a
     * task callback, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expanding by PlaylistManager; it chooses between
     * the load and expand path and building the playlist directly, and it gates saving in onStop
     * and resyncing in onRestart.
     */
    private boolean playlistExpandable;

    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item while the options menu holds it; null before the menu exists or when the
     * item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Request to show the refresh spinner once refreshItem exists; startRefreshSpinner sets it
     * when the menu is not ready and onCreateOptionsMenu honours it later.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; it is saved so a recreated activity
     * can show it again, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after the audio service connects it may be replaced by the
     * service's own instance when both describe the same playlist, so index changes are then seen
     * by both.
     */
    private Playlist playlist;
    /**
     * The bound cache service seen as an AudioCacheApi for the list adapter; null before
     * connection and after disconnection.
     */
    private AudioCacheApi trackInfoCache;

    /**
     * These views are looked up lazily by the methods that use them; onStop nulls trackTitleView
     * and seekBar so the next refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppResources, and it selects the app title
     * used as the share-text fallback.
     */
    int themeIndex = -1;

    /**
     * A set-as-sound request kept across the settings and storage permission prompts: request code
     * 1, 2 or 3 means ringtone, notification or alarm, and -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Tint colors used until applyToolbarColors replaces them; onCreate calls it with -1 and
     * onToolbarSwatchReady calls it again with the swatch color.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still waiting for its connection is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row context menu; each one gates both adding its entry and acting
     * on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action stays in the options menu or is removed.
     */
    private boolean sharedPreferencesChecked = true;
    /**
     * Phase of the blinking current-time label, flipped on every blinkHelper tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the UI
     * thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it is consumed once, either in
     * refreshList or when the audio service connects.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591451774_b7ed5c2295_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes everything onCreate reads back: the pending detail item, the track info values and
     * dialog flag, the spinner request, expandability and the title text. Each key must match the
     * one read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key spelling here must stay identical to the one read in onCreate, or the value is
        // lost on recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is up; otherwise the key is absent
        // and onCreate falls back to 0.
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
        // Saved so a spinner requested before the menu existed is still shown after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the controls, the list and the playlist, restoring what onSaveInstanceState wrote;
     * the services themselves are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591451774_b7ed5c2295_activity_title);

        // The controls layout comes from a ViewStub; with the inflated id set to NO_ID the
        // inflated root keeps the id given in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control is optional: a missing id just leaves that button without a listener, and
        // all button clicks are routed to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppResources.getThemeColor(this);
        }

        boolean resumeTrackInfo;
        // resumeTrackInfo ends up true when the dialog was showing or a detail fetch was pending,
        // which makes the playlist load below ask for a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            resumeTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resumeTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resumeTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            resumeTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Stays -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If PlaylistManager is already loading, for example for a previous instance, no second
        // request is sent; the result still reaches playlistReceiver once onStart registers it.
        if (!Audioplayer_1591451774_b7ed5c2295_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451774_b7ed5c2295_track_types, R.array.Audioplayer_1591451774_b7ed5c2295_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms on a normal start, and 0
                // while track info is shown or being restored.
                loadPlaylist(!showingTrackInfo && !resumeTrackInfo ? (24 * 60 * 60L * 1000L) : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays;
                // name and id are the same ones expandPlaylist uses, and the modes come from
                // resolveShuffleMode and resolveRepeatMode so saved choices apply at once.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audioplayer_1591451774_b7ed5c2295/playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Audioplayer_1591451774_b7ed5c2295_track_files, R.array.Audioplayer_1591451774_b7ed5c2295_track_titles, R.array.Audioplayer_1591451774_b7ed5c2295_track_descriptions, R.array.Audioplayer_1591451774_b7ed5c2295_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Binds the new playlist to the list right away, since no PlaylistManager
                // broadcast will arrive for it.
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451774_b7ed5c2295_track_types, R.array.Audioplayer_1591451774_b7ed5c2295_track_files);
            }
            // A running expansion gets its spinner back; if the menu is not built yet this only
            // records the request.
            if (Audioplayer_1591451774_b7ed5c2295_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch is known yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the list menu and drops the share and refresh items when they are disabled;
     * refreshItem is captured here so the spinner has something to attach to.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (sharedPreferencesChecked) {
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

        // A spinner requested before the menu existed starts as soon as refreshItem is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Menu actions; anything not marked handled here is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Handle item selection
        switch (item.getItemId()) {
            // No lookup is done; this entry always shows the no current track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The list position is saved first so that refreshList, which runs when the expansion
            // result arrives, can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // Without a playlist the repeat items are not consumed and reach the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            // Share text prefers the service: its now-playing text unless empty or equal to
            // no_track, followed by a space and the item URI when there is one. Otherwise the
            // playlist's current item goes through buildNowPlayingText, and if the text is still
            // empty the app title fills the listening_to string.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.currentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppResources.getTitle(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                isHandled = true;
                break;
            // The shuffle items leave isHandled false, so after the mode changes the superclass
            // still sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent as a start command carrying the service's stop action rather than as a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
        }
        if (isHandled) {
            return isHandled;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens, so they follow changes made from the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem checkedItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Named preference file holding the shuffle and repeat modes, separate from getPreferences,
     * which keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app775610.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins, then the activity playlist, then the service, then OFF. Because
     * getSavedRepeatMode falls back to OFF when nothing is stored, the later sources are reached
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode saved = getSavedRepeatMode();
        if (saved != null) {
            return saved;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same precedence as resolveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode saved = getSavedShuffleMode();
        if (saved != null) {
            return saved;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Read from PLAYLIST_MODE, the key setShuffleMode writes; an unknown stored name makes
        // valueOf throw.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first fully visible row in activity preferences, plus the playlist's player
     * state and current index when a playlist exists; commit writes synchronously before
     * returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            if (position == RecyclerView.NO_POSITION) position = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Asks PlaylistManager to read the saved playlist file, passing the maximum age;
     * playlistReceiver listens for the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and ERROR results.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent manager = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.action.LOAD", null, this, Audioplayer_1591451774_b7ed5c2295_PlaylistManager.class);
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451774_b7ed5c2295_playlist.json");
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(manager);
    }

    /**
     * Returning to an expandable playlist resyncs with PlaylistManager: an EXPANDED status
     * triggers a new expansion and a SAVED status reloads the file with a one-day maximum age;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1591451774_b7ed5c2295_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60L * 1000L);
            }
        }
    }

    /**
     * Reconnects to the services and receivers for the visible period; onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.ixlerel.dev5820.app775610.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache broadcasts use the filter supplied by AudioCacheService itself.
        if (cacheReceiver == null) {
            IntentFilter filter = AudioCacheService.newBroadcastFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            // The five player broadcasts handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The five PlaylistManager results handled by PlaylistManagerReceiver; PLAYLIST_SAVED
            // is accepted there but causes no action.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Also runs before the service connects, showing the idle state until audioConnection
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved when the screen is hidden unless PlaylistManager is already saving
        // it.
        if (playlistExpandable && !Audioplayer_1591451774_b7ed5c2295_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next isCancelled check and suppresses its list
        // refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so the next refresh looks the views up again; a null seekBar also ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        // Also clears refreshSpinning, so a recreated menu does not restart the spinner.
        stopRefreshSpinner();
    }

    /**
     * The detail fetch is cancelled so its callback does not post a dialog for a finished
     * activity.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means no muted swatch and leaves the controls background unchanged; darkVibrant is passed
     * on as is, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMuted, int darkVibrant) {
        if (darkMuted != -1) {
            toolbarColor = darkMuted;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkVibrant);
    }

    /**
     * Dialog 3 is the progress dialog shown while details are fetched and dialog 2 shows the
     * details; the framework creates each once and onPrepareDialog refreshes them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling aborts the fetch, forgets the pending item and removes the dialog so
                // it is built afresh next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            } break;
            case 2: {

                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView);
                // Both dismiss paths clear showingTrackInfo so a later save does not reopen the
                // dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the detail fetch for
     * pendingItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            // A null or empty title shows the track_has_no_title string instead.
                            view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Each optional section (artist, album, year, trackInfoShoutcast and
                        // description) shows its heading, divider line and text together when its
                        // value is non-empty, and hides all three otherwise.
                        View separator = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        separator = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        separator = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        separator = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the newly set text has
                                // been laid out; the saved offset is applied only when a
                                // description is present.
                                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live items query their stream unless the URI equals lastBadHtml, in which
                    // case empty info is shown without any request.
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // Only the StreamInfo callback acts: a null result records the URI in
                            // lastBadHtml and the item is shown without extra data.
                            TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onPostExecute(ShoutcastInfo info) {
                                }

                                @Override
                                public void onPostExecute(AssetInfo info) {
                                }

                                @Override
                                public void onPostExecute(StreamInfo info) {
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info == null ? null : info.shoutcastInfo);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live items use a callback whose AssetInfo branch shows the item with
                        // empty info.
                        pendingItem = item;
                        TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onPostExecute(ShoutcastInfo info) {
                            }

                            @Override
                            public void onPostExecute(StreamInfo info) {
                            }

                            @Override
                            public void onPostExecute(AssetInfo info) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // Bundled assets are opened as file descriptors for AssetInfoTask; all
                        // other items go to ItemInfoTask by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "music" and
                                // URI "a.mp3" open "music/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetInfoTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            ItemInfoTask itemInfoTask = new ItemInfoTask(callback);
                            trackInfoTask = itemInfoTask;
                            itemInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so removal of the progress
                    // dialog is posted to run after preparation finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * Ends a detail fetch and switches from the progress dialog to the details dialog on the UI
     * thread; task and pending item are cleared before posting, so a save in between does not
     * restore the fetch.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // null or the instance returned by ShoutcastInfo.empty() means no extra data:
                    // the title is just the item title and the trackInfoShoutcast section stays
                    // hidden.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        if (info.getName().length() > 0) {
                            // With a name, the title gets two line separators and then the name,
                            // so "Morning Show" and "Station One" show as two blocks separated by
                            // a blank line.
                            trackInfoTitle = item.title + sep + sep + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline depending on info.online being non-zero,
                        // current over total listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared here, so those dialog sections
                    // stay hidden for fetched details.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown item starts at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other value reload the plain drawable and tint it with the icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, updates the icon,
     * stores the choice under PLAYLIST_MODE and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when hasSameOrder reports that it differs from
            // the activity playlist, so a list that already matches is not reshuffled out of step
            // with it; with no activity playlist it is always shuffled.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * ending in the accent color; OFF and any other value show the plain drawable in the icon
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, persists it under
     * REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back presses
     * and outside taps go to onCancel instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClick, android.content.DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Pause is visible only while playing and while the service holds this activity's playlist; in
     * every other case play is visible, so exactly one of the two shows when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml: after a failed fetch of stream
     * U, isNewBadHtml(U) is false while any other URI gives true.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    private static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * A cached file counts as present only with a bound cache service, a non-empty name and an
     * existing file at that path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * Remembers the request, then explains and opens the system screen that lets this package
     * write settings; the answer returns to onActivityResult with request code 50, and declining
     * clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app775610"));
                                startActivityForResult(intent, 50);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Derives the accent and icon colors and tints every control with them.
     */
    private void applyToolbarColors(int darkVibrant) {
        // With -1 the accent becomes the primary color of the toolbar theme; when no toolbar theme
        // resolves, the accent keeps its previous value.
        if (darkVibrant == -1) {
            int toolbarThemeId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                darkVibrant = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
                accentColor = darkVibrant;
            }
        } else {
            accentColor = darkVibrant;
        }
        iconColor = accentColor;
        // The icon color defaults to the accent and is replaced by the theme's secondary color,
        // with the accent passed as fallback, whenever a toolbar theme exists.
        int toolbarThemeId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId), accentColor);
        }

        // Play, pause, prev, next and the title and time texts use the accent; only the shuffle
        // and repeat indicators use the icon color.
        ImageView buttonPlay = (ImageView)findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonPause = (ImageView)findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTitle = (TextView)findViewById(R.id.track_title);
        if (textTitle != null) {
            textTitle.setTextColor(accentColor);
        }
        TextView textCurrent = (TextView)findViewById(R.id.time_current);
        if (textCurrent != null) {
            textCurrent.setTextColor(accentColor);
        }
        ImageView buttonPrev = (ImageView)findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonNext = (ImageView)findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textTotal = (TextView)findViewById(R.id.time_total);
        if (textTotal != null) {
            textTotal.setTextColor(accentColor);
        }
    }

    /**
     * Type is 1, 2 or 4, as getSoundTypeName maps them. Live streams are refused. Type 1 is also
     * refused whenever hasTelephony() returns false.
     */
    private void setAsSound(int trackIndex, int type) {
        // Checks run in this order: external storage, playlist, a valid index, then live streams,
        // then ringtones on devices without telephony; each failure shows its own toast and sends
        // nothing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, its playlist folder and the
                        // RingtoneManager type; ringtoneReceiver listens for its RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds the total-time label; nothing is shown if the layout lacks it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts the track at trackIndex: the playlist's current index moves first, then the service
     * gets this playlist and a play command for that index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter; without an adapter, an item or a service no command is
        // sent, although the playlist index has already moved.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the view reference makes refreshPlaybackUi look it up again and, because it
            // was null, rewrite the title from the service.
            trackTitleView = null;

            // When not yet bound, binding with the same intent leaves the refresh to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names;
     * any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Records the text in statusText before showing it, so the title survives recreation and later
     * comparisons see it even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the listening_to text for an item: the title, then the non-empty ones of artist,
     * album and year in parentheses joined by ", ", then a space and the URI when the item has
     * one. Title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Without a title
     * only the URI is used, and a null item gives an empty title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = item.title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                } else {
                    title = item.title;
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Runs a set-as-sound request once storage write permission is held, or asks for it first;
     * request codes 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains it and only its
            // positive button starts the request, using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1591451774_b7ed5c2295.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the request starts directly; the answer arrives in
                // onRequestPermissionsResult, which reads the stored track index.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: act at once and clear the pending state; unknown codes just clear
            // it.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes a storage permission request using the track index stored before asking; denied or
     * empty results do nothing, and the pending state is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks PlaylistManager to expand the four track resource arrays into a playlist and save it
     * afterwards. A playlist carrying only name, source, modes and id is set as the manager's
     * current playlist before the command starts, and the spinner runs until PLAYLIST_EXPANDED, an
     * ERROR with ERROR_EXPANDING, or onStop.
     */
    private void expandPlaylist() {
        Intent manager = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591451774_b7ed5c2295_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audioplayer_1591451774_b7ed5c2295/playlist_14";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = resolveShuffleMode();
        pb.repeatMode = resolveRepeatMode();
        pb.id = getClass().getName();
        Audioplayer_1591451774_b7ed5c2295_PlaylistManager.setCurrentPlaylist(pb.build());
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591451774_b7ed5c2295_track_files);
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591451774_b7ed5c2295_track_titles);
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591451774_b7ed5c2295_track_descriptions);
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591451774_b7ed5c2295_track_types);
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451774_b7ed5c2295_playlist.json");
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manager);

        startRefreshSpinner();
    }

    /**
     * With the menu item present the spinner view replaces it now; otherwise refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the plain menu item and always clears the pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, then restores the
     * scroll position and performs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591451774_b7ed5c2295));
            ((AudioListAdapter)recyclerView.getAdapter()).setCacheApi(trackInfoCache);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play needs both a playlist and a service; otherwise the request stays for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            // A requested track starts only when the service is stopped or is paused on a
            // different playlist, so playback of this playlist is not interrupted; the request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing requested: return early and skip the reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other row starts
     * playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action as an offset from Menu.FIRST and the item id carries the row
     * position; onContextItemSelected decodes both. Entries appear only for a valid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add items to context menu, depending on if it's enabled
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry also needs telephony, matching the check in setAsSound.
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // For cacheable non-live items: a queued or downloading item offers cancel, a cached
            // one offers delete, and any other offers download-and-play and download.
            if ((item != null) && item.isCacheable() && !item.source.isLive()) {
                CacheItem cached = ((cacheService != null) && cacheService.hasItem(item.uri)) ? cacheService.getCacheItem(item.uri) : null;
                if ((cached != null) && ((cached.state == CacheItem.CacheState.DOWNLOADING) || (cached.state == CacheItem.CacheState.QUEUED))) {
                    menu.add(Menu.FIRST + 12, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if ((cacheService != null) && cacheService.isCached(item.uri)) {
                    menu.add(Menu.FIRST + 18, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
                } else {
                    menu.add(Menu.FIRST + 10, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(Menu.FIRST + 11, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
            menu.add(Menu.FIRST + 13, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause, stop and reset are offered only for the playlist's current track.
            if (playlist.isCurrentIndex(position)) {
                menu.add(Menu.FIRST + 15, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(Menu.FIRST + 16, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(Menu.FIRST + 17, position, Menu.NONE, R.string.audio_context_menu_reset);
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu and -1 is left to the superclass;
     * the group id then selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Store the index for later usage
        int index = item.getItemId();
        // Check that it actually has been set
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case Menu.FIRST + 5: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Each system-sound entry first needs permission to write settings; canWriteSettings
            // decides whether to go straight to the storage step or open the settings screen
            // first.
            case Menu.FIRST: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;
            case Menu.FIRST + 1: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;
            case Menu.FIRST + 2: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;
            case Menu.FIRST + 3: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(index);
                        if (item2 != null) {
                            String text = buildNowPlayingText(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppResources.getTitle(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            // Download and play: a PendingIntent for the service's PLAY action with this track's
            // index, the playlist id, the manager prefix and a pending playlist load intent is
            // handed to the cache service for the download. Fresh request codes from IdGenerator
            // keep each PendingIntent distinct, since PendingIntents that differ only in extras
            // are otherwise matched as the same one.
            case Menu.FIRST + 10: {
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(index);
                    if (item2 != null) {
                        if (item2.isCacheable() && !item2.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist2 = playlist;
                            String title = item2.title;
                            Intent queueIntent = new Intent("com.ixlerel.dev5820.app775610.audio.action.PLAY", null, this, AudioService.class);
                            queueIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", index);
                            queueIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                            if (playlist2 != null) {
                                queueIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_ID", playlist2.id);
                            }
                            queueIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591451774_b7ed5c2295_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                queueIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1591451774_b7ed5c2295_PlaylistManager.createLoadIntent(this, "Audioplayer_1591451774_b7ed5c2295_playlist.json");
                            queueIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, queueIntent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD command with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, pending);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            case Menu.FIRST + 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(index);
                    if (item2 != null) {
                        if (item2.isCacheable() && !item2.source.isLive()) {
                            // Without a bound cache service the download is requested by command
                            // with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent service = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", item2.uri);
                                service.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
                                startService(service);
                            } else {
                                cacheService.queueDownload(item2.uri);
                            }
                        }
                    }
                }
            }
            break;
            case Menu.FIRST + 12: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item2 = playlist.itemAt(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
            }
            break;
            case Menu.FIRST + 13:
            // Both play ids start the track the same way.
            case Menu.FIRST + 14: {
                playTrackAt(index);
                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track.
            case Menu.FIRST + 15: {
                if (audioService != null) {
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            case Menu.FIRST + 16: {
                if (audioService != null) {
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            // Reset: for the current track of the service's playlist it rewinds to 0 and sets the
            // cached size to 0; for other rows only the size is reset, which needs the cache
            // service. The list is redrawn only when something changed.
            case Menu.FIRST + 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean affectsListUi = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
                            affectsListUi = true;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.uriAt(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.uriAt(index), 0);
                            affectsListUi = true;
                        }
                        if (affectsListUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            break;
            // Delete goes straight to a bound cache service, or out as a DELETE command otherwise.
            case Menu.FIRST + 18: {
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(index);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen: if permission is now granted
     * and a request is pending, continue with the storage permission step; otherwise drop the
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control buttons registered in onCreate; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local selection moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, announcing
                // the new state.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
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

    /**
     * True when the service's playlist is the same playlist as this activity's, whether or not
     * audio is currently playing; false while either is missing.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null)) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Before Android M there is no runtime settings permission, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                // Callers assign the new playlist to the playlist field first, so this asks
                // whether the service already holds the new object; if it does, only the state
                // copy and hand-over below apply.
                if (!audioPlaylist.isSameObject(playlist)) {
                    // A different playlist in the service is left untouched.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the old index still points at the item being played, that index is
                    // carried over; otherwise the playing item is looked up in the new list by
                    // equality, then by URI, so an item found at index 5 there gives 5.
                    int currentIndex = audioPlaylist.currentIndex();
                    if ((currentIndex == -1) || !AudioItem.isSame(audioPlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's player state before it is handed to
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies PlaylistManager results: loaded or expanded playlists replace the shown one, a
     * missing saved file triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one, and false whenever audioService is null, so the later call
                // guarded by it always has a service.
                boolean isSamePlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                // Modes are resolved before the swap so the saved choices override whatever the
                // loaded playlist carries.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audioplayer_1591451774_b7ed5c2295_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // The loaded playlist is written back through PlaylistManager.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service starts the time blink, as onServiceConnected does.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so one is built by expanding the resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audioplayer_1591451774_b7ed5c2295_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never outlives the
                // expansion.
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                // a reaction here.
                String value = intent.getStringExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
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
     * Any cache broadcast redraws every row so download states stay current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service holds this
     * activity's playlist; otherwise every broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and name an AudioService.PlayerState constant.
                String value = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
                switch (state) {
                    // Preparing: show the new title and the pause button, stop blinking and zero
                    // the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;
                    // Playing: a full refresh also sets the seek range and restarts the progress
                    // polling.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                    } break;
                    // Paused: the current-time label starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    } break;
                    // Stopped: zero the progress, show play, and clear the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until refreshPlaybackUi has looked the seek bar up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String value = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and the title shows
                // something other than no_track, new text is blanked, so a stop leaves the title
                // empty.
                if ((value == null) || (value.length() == 0)) {
                    value = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }
                setTrackTitle(value);
            } else if ("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev5820.app775610.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String value = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for every playlist item with files on disk, cache
     * settings and the player's state, and reports whether anything changed. It reads the
     * activity's fields from the background thread, so activity must be assigned before execute,
     * as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audioplayer_1591451774_b7ed5c2295 activity;

        @Override
        protected Boolean doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataSetChanged = false;
            final AudioCacheService cacheService = activity.cacheService;
            if ((currentPlaylist != null) && (cacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCachingAllowed();
                final boolean downloadEnabled = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = currentPlaylist.size();
                    // The loop checks isCancelled on each item so cancelling in onStop ends it
                    // early.
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.itemAt(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemMatch = item.isSameAs(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A pinned entry is unpinned when caching is not allowed or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setItemPinned(url, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemPinned(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued cacheable non-live items are
                                // queued with the service again.
                                if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !itemMatch)) {
                                    // Entries marked PLAYING or STREAMING that are not the
                                    // player's current item on this playlist become STOPPED.
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                            // The player's current item is marked STREAMING, PLAYING or PAUSED
                            // from the service's live state.
                            if (isSamePlaylist && itemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinning rules apply, and entries that
                    // already match are skipped without counting as a change.
                    int n = currentPlaylist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.itemAt(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemPinned(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            return dataSetChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean dataSetChanged) {
            // A cancelled task or an unchanged result leaves the list alone.
            if (!isCancelled() && dataSetChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to PlaylistManager through the static setCurrentPlaylist, set
     * before the SAVE command starts, with the target file name carried in the intent.
     */
    private void savePlaylist() {
        Intent manager = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.action.SAVE", null, this, Audioplayer_1591451774_b7ed5c2295_PlaylistManager.class);
        manager.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451774_b7ed5c2295_playlist.json");
        Audioplayer_1591451774_b7ed5c2295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manager);
    }

    /**
     * Rebuilds the seek bar, time labels, title and play/pause state from the service; the bar is
     * looked up on every call because onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service holds this playlist.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    // The bar range equals the track duration, so positions from the service map
                    // directly onto progress.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was just looked up, no text is
                    // recorded, or it shows no_track, so error or stream text already shown is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int progress = audioService.getPosition();
                    // -1 means no position yet and shows as 0 and "0:00"; a duration of -1
                    // likewise shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);
                    // While playing, progressUpdater starts polling the position every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Without a service, or with the service on another playlist, the controls go
                // idle: disabled bar, zero times, no_track title, no blinking, and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection the service reference is taken from the binder, the controls refresh, and the
     * activity and service settle on one playlist object before any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    // When both describe the same playlist the activity adopts the service's
                    // instance, so current index and state are shared, and the adapter is pointed
                    // at it.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Pending auto-play runs here when refreshList ran before the service was
                // available.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is configured with its data files, handed to the list
     * adapter as its cache API, and a CacheSyncTask starts reconciling entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1591451774_b7ed5c2295_cache.dat");
            trackInfoCache = cacheService;
            // An existing adapter gets the cache API here; refreshList passes it to an adapter it
            // creates later.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((AudioListAdapter)recyclerView.getAdapter()).setCacheApi(trackInfoCache);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1591451774_b7ed5c2295.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only trackInfoCache is dropped, so an adapter created afterwards gets no cache API;
            // cacheService itself is cleared in onStop.
            cacheBound = false;
            trackInfoCache = null;
        }
    };

    /**
     * The label is forced visible when blinking stops, so a reset never leaves it hidden.
     * Nothing happens until the time view has been looked up.
     */
    private void resetTimeBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, marking the paused
     * state; it is started on pause and stopped by resetTimeBlink and onStop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing; the chain ends when the service or the seek bar is null or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    // A position of -1 shows "0:00" in the label.
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
