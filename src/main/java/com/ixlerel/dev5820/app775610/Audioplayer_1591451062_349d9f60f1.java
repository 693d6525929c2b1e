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

/**
 * Acts as click listener for its own control buttons and as item-click and context-menu listener
 * for the AudioListAdapter that refreshList creates, passing this activity three times.
 */
public class Audioplayer_1591451062_349d9f60f1 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * -1 means the theme index has not been read yet; onCreate fills it from
     * AppResources.getThemeColor, and it is passed to AppResources.getTitle to build the fallback
     * share text.
     */
    int themeIndex = -1;
    /**
     * The trackInfo fields are written by showTrackInfo, read by onPrepareDialog to fill the track
     * info dialog, and saved and restored with the instance state so the dialog shows the same
     * text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(DLG_GETTING_TRACK_INFO) so
     * onPrepareDialog can start the lookup, and saved in onSaveInstanceState so a restore can
     * resume it.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup returned no StreamInfo; isNewHtml compares against
     * it so that stream gets empty metadata at once next time. It is written from a task callback,
     * and volatile makes the write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should show its data; the dialog's OK button and cancel
     * clear it, and onPrepareDialog skips filling the view when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Set up in onCreate; the layout manager is what saveListPosition and restoreListPosition use
     * to keep the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DLG_TRACK_INFO = 2;
    private final static int DLG_GETTING_TRACK_INFO = 3;
    /**
     * These request codes are stored in pendingRequestCode and also select the sound type in
     * applyAfterStoragePermission and onRequestPermissionsResult.
     */
    private static final int RC_RINGTONE_PERMISSION = 1;
    private static final int RC_NOTIFICATION_PERMISSION = 2;
    private static final int RC_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it when that
     * screen returns.
     */
    private static final int RC_MANAGE_WRITE_SETTINGS = 50;
    private static boolean autoStart = true;
    /**
     * True when the track types and files make Playlist.isExpandable true. It selects the
     * PlaylistManager load path in onCreate, and onStop saves and onRestart reloads only when it
     * is set. It is kept across recreation.
     */
    private boolean expandable;
    /**
     * When true, the service connection or refreshList plays track 0 once the playlist and service
     * are both present; onCreate sets it to false.
     */
    private boolean playOnLoad;
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindPending marks a bindService call that has not connected yet, so onStart does not bind
     * twice and onStop still unbinds.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * The activity's playlist; when the service holds the same playlist, this field is switched to
     * the service's object so both share current index and order.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver field is null while unregistered; onStart registers only null ones and onStop
     * unregisters and nulls them again.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide which per-track entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Cached by onCreate and updatePlayPauseButtons, which shows exactly one of the two buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggled by titleBlinker on each tick; it sets the visibility of currentTimeView, so a paused
     * track shows a blinking elapsed time.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread; used to
     * remove or show dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one helper is shared by all instances of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means no request is pending. pendingTrackIndex holds the selected track position.
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending fields are reset to -1 together whenever a request finishes, is declined or is
     * cancelled, so a stale index never reaches setRingtone through a later callback.
     */
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * refreshItem is the refresh menu entry while the options menu exists. refreshSpinning records
     * a spinner request made before that entry existed so onCreateOptionsMenu can replay it.
     * refreshAvailable decides whether the menu keeps the entry at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * the service connection or by refreshList, whichever has both playlist and service first.
     */
    private int autoPlayIndex = -1;
    /**
     * Created at the start of onCreate, before onStart registers the receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Starting colors; they stay in effect until applyThemeColors finds a toolbar theme or
     * receives a text color.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    /**
     * A single Toast reused by showToast, so quick mode toggles replace the shown text rather than
     * queue more toasts.
     */
    private Toast toast = null;
    /**
     * Cache reconciliation task started when the cache service connects; onStop cancels it.
     */
    private CacheSyncTask activeTask;
    /**
     * Set back to null in onStop; refreshPlaybackUi and the Stopped broadcast look it up again.
     */
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle; saved with the instance state and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same object as audioCacheService, held as an AudioCacheApi for the list adapter; set on
     * cache connect and cleared on disconnect.
     */
    private AudioCacheApi cacheSession;

    /**
     * On connect: keeps the service reference, refreshes the controls, resumes blinking for a
     * paused track of this playlist, reconciles the activity's and the service's playlists, then
     * runs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the null checks below cover a null reference
            // returned by serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs after audioService is set, because refreshPlaybackUi reads position, duration
            // and state from it.
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused track of this playlist shows a blinking time, matching what the Paused
                // broadcast does.
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // take over the service's playlist if it is the same one
            if ((playlist != null) && (audioService != null)) {
                // A service with no tracks adopts the activity's playlist but is told not to start
                // on its own, with start index 0.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already plays the same playlist, the activity takes over
                    // the service's object and hands it to the adapter, so rows, current index and
                    // order match what is playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayIndex wins over playOnLoad, and both are cleared so a later reconnect
                // does not replay. For example, an intent with AutoPlayTrack 3 gives playTrack(3),
                // then autoPlayIndex -1 and playOnLoad false.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playOnLoad = false;
                }
                else {
                    if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }

            // The icons are redrawn after connect because, when no preferences are available, the
            // effective modes fall back to the playlist or the service.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * SEQUENTIAL and any other mode show the plain shuffle drawable tinted with iconColor; SHUFFLE
     * keeps the current drawable and tints it with accentColor to mark it as active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the icon,
     * persists the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the activity's playlist right away; going back to
            // SEQUENTIAL only changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service playlist is shuffled separately only when there is no activity
                    // playlist or hasSameOrder reports a different order, so a shared object is
                    // not reshuffled a second time.
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads back; the stored
                // value must be a ShuffleMode name, since Enum.valueOf throws for any other
                // string.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null, so only the toggle button shows a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat drawable in iconColor; ONE_TRACK shows the repeat-one drawable
     * and ALL_TRACKS the plain one, both tinted with accentColor as active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the accent filter on the next line,
                    // so accentColor is what shows.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, then redraws the icon
     * and persists it under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * BlinkTimer calls this runnable on its own schedule; each call flips currentTimeView between
     * visible and invisible. start and stop come from the Paused state and from stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                public final void run() {
                    if (Audioplayer_1591451062_349d9f60f1.this.currentTimeView != null) {
                        Audioplayer_1591451062_349d9f60f1.this.currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        Audioplayer_1591451062_349d9f60f1.this.titleVisible = !Audioplayer_1591451062_349d9f60f1.this.titleVisible;
                    }
                }
            }
    );

    /**
     * Moves the seek bar and elapsed-time text to the service position, then posts itself again
     * 1000 ms later while the service is playing; once playback stops it is not posted again until
     * refreshPlaybackUi posts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows 0:00 instead
                    // of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591451062_349d9f60f1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource shared by the activities of the app.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the system write-settings screen: when the permission is now granted and a
     * request is pending, the flow moves on to the storage-permission step with the saved code and
     * index; otherwise the pending pair is dropped. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        applyAfterStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step before setting a sound. The code and index are stored first so the
     * dialog and onRequestPermissionsResult can find them. Without WRITE_EXTERNAL_STORAGE it shows
     * a rationale dialog or requests the permission directly; with it, the sound is set at once.
     * For example, RC_ALARM_PERMISSION with index 4 and the permission granted gives
     * setRingtone(4, TYPE_ALARM), and the pending pair goes back to -1.
     */
    private void applyAfterStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        boolean externalStorageWritePermissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!externalStorageWritePermissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode so the result arrives in
                                // onRequestPermissionsResult under the same code.
                                ActivityCompat.requestPermissions(Audioplayer_1591451062_349d9f60f1.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            // The negative button shares this listener, so any button other than
                            // OK drops the pending request.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog with back or a touch outside also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // No rationale is needed, so the system prompt opens directly; the result arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case RC_RINGTONE_PERMISSION: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RC_NOTIFICATION_PERMISSION: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RC_ALARM_PERMISSION: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Previous and next go to the service only while it plays this
     * playlist; otherwise they only move the current index of the activity's playlist and redraw
     * the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        // isCurrentPlaylistPlaying is true only with a non-null audioService, so
                        // the service can be used here.
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Hands the activity's playlist to the service and starts it at the playlist's
                // current index, or 0 without a playlist; nothing happens while the service is not
                // connected.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.currentIndex();
                        }
                        intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Two-state toggle: SEQUENTIAL turns to SHUFFLE, and any other mode turns to
                // SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getEffectiveRepeatMode();
                    switch (mode) {
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * onCreateContextMenu adds every entry with the track position as item id and the action as
     * group id, so the item id selects the track and the group selects what to do. Groups it does
     * not handle, and item id -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int i = menuItem.getItemId();
        if (i != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm each check the write-settings permission first,
                // which only API 23 and later can lack, then continue to the storage-permission
                // step.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyAfterStoragePermission(RC_RINGTONE_PERMISSION, i);
                        }
                        else {
                            requestWriteSettingsPermission(RC_RINGTONE_PERMISSION, i);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyAfterStoragePermission(RC_NOTIFICATION_PERMISSION, i);
                        }
                        else {
                            requestWriteSettingsPermission(RC_NOTIFICATION_PERMISSION, i);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyAfterStoragePermission(RC_ALARM_PERMISSION, i);
                        }
                        else {
                            requestWriteSettingsPermission(RC_ALARM_PERMISSION, i);
                        }
                    }
                    break;
                }
                // Shares a text line about the chosen track through the system chooser, falling
                // back to a line with the app title when the built text is empty.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(i);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppResources.getTitle(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // The item is stored before showDialog, because onPrepareDialog reads pendingItem
                // to start the lookup.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(i);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download and play: builds a PLAY intent for AudioService with track index,
                // playlist id, manager prefix, title and a PendingIntent that reloads the
                // playlist, and gives the cache service a PendingIntent for it to fire once the
                // download finishes. Live or non-cacheable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(i);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents apart
                            // from earlier ones built from equal intents, which the system would
                            // otherwise reuse.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlerel.dev5820.app775610.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591451062_349d9f60f1_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1591451062_349d9f60f1_PlaylistManager.buildLoadIntent(this, "Audioplayer_1591451062_349d9f60f1_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // Without a bound cache service, the same request goes through a
                                // DOWNLOAD intent with the autoplay flag and PendingIntent as
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(i);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.itemAt(i);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // 14 is the Play entry added by onCreateContextMenu; 15 takes the same path.
                case 14:
                case 15: {
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause applies only to the current track of this playlist while the service holds
                // it; start index and auto start are reset before the pause intent goes out.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause.
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Reset: for the current track of the playing playlist, seeks to 0 and sets the
                // cached size to 0; for any other track only the cached size is zeroed, and only
                // with a bound cache service. The list is redrawn only when a reset took place.
                case 18: {
                    boolean discardCache = false;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(i)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.uriAt(i), 0);
                            }
                            discardCache = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.uriAt(i), 0);
                                discardCache = true;
                            }
                        }
                        if (discardCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(i);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
        // Reached for every group handled above, marking the item as consumed.
        return true;
    }

    /**
     * Sets up controls and list, restores saved state, then either builds the playlist from
     * resources or starts or waits for a PlaylistManager load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591451062_349d9f60f1_activity_title);

        // Inflates the playback controls into the stub; View.NO_ID lets the inflated root keep the
        // id from its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // them later; the other buttons only need their listeners.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the result is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppResources.getThemeColor(this);
        }

        // A restored dialog or a pending info lookup marks track info as showing, which makes the
        // playlist load below use a max age of 0.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack lets the launching intent name a track to play once playlist and
            // service are ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;
        // A load or expand already running, for example across recreation, is not restarted; its
        // result arrives later through PlaylistManagerReceiver.
        if (!Audioplayer_1591451062_349d9f60f1_PlaylistManager.isLoadingOrExpanding(this)) {
            // playlist is not already being loaded or expanded, so start a new load operation if needed
            expandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451062_349d9f60f1_track_types, R.array.Audioplayer_1591451062_349d9f60f1_track_files);
            if (expandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist.
                long maxAge = savedShowingTrackInfo ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The serialized name and the class-name id are the same values
                // startPlaylistExpand uses.
                final String AUDIOPLAYER_1591451062_349D9F60F1_SERIALIZED_KEY = "Audioplayer_1591451062_349d9f60f1/playlist_5";
                builder.name = AUDIOPLAYER_1591451062_349D9F60F1_SERIALIZED_KEY;
                builder = builder.fromResources(
                    this,
                    R.array.Audioplayer_1591451062_349d9f60f1_track_files,
                    R.array.Audioplayer_1591451062_349d9f60f1_track_titles,
                    R.array.Audioplayer_1591451062_349d9f60f1_track_descriptions,
                    R.array.Audioplayer_1591451062_349d9f60f1_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The playlist starts with the effective modes, so the saved choices apply before
                // the service is connected.
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these; on recreation the values restored from the
            // bundle stand.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451062_349d9f60f1_track_types, R.array.Audioplayer_1591451062_349d9f60f1_track_files);
                refreshAvailable = expandable;
            }
            // A spinner is shown only for an expand; a plain load has none.
            if (Audioplayer_1591451062_349d9f60f1_PlaylistManager.isExpanding(this)) { // playlist is being expanded
                startRefreshSpinner();
            }// else it is being loaded and we don't need a spinner
        }

        // Volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text color is known yet; onToolbarSwatchReady calls again with the
        // real color.
        applyThemeColors(-1);
    }

    /**
     * Dialogs are built once per id and reused until removeDialog; the track info view is kept in
     * a field so onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View view = factory.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = view;
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a fresh one; nothing happens when no task is running.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share action in the toolbar when enabled, and keeps a reference to the refresh
     * item only when a refresh is available so the spinner can be attached to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before this menu existed.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Adds entries with the track position as item id; groups are 6 track info, 1 ringtone (only
     * on devices with a phone), 2 notification, 3 alarm, 4 share, cache entries, 14 play, and 16
     * to 18 pause, stop and reset for the current track only.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Cache entries depend on cache state: a downloading or queued track offers
                // cancel, a cached one offers delete, and any other offers download and play plus
                // download. Live and non-cacheable tracks get none.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    CacheItem cached = audioCacheService != null && audioCacheService.hasItem(audioItem.uri) ? audioCacheService.getCacheItem(audioItem.uri) : null;
                    if (cached != null && (cached.state == CacheItem.CacheState.DOWNLOADING || cached.state == CacheItem.CacheState.QUEUED)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                if (playlist.isCurrentIndex(position)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops references before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions are ignored; any other plays the track at that position.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        else {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Repeat entries need a playlist; the shuffle entries leave handled false, so super also gets
     * those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, ignoring the no_track placeholder, followed
            // by the current item's uri; without a track in the service it describes the activity
            // playlist's current item, and as a last resort the app title.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                }
                else {
                    if ((playlist != null) && (playlist.currentIndex() != -1)) {
                        shareText = buildNowPlayingText(playlist.currentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppResources.getTitle(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter's data and refreshList restores the position.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position so refreshList can restore it after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For track info it fills each section and shows its heading and
     * divider only when the value is non-empty; for the progress dialog it starts the lookup that
     * ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO: {
                // Nothing is filled when the dialog was closed, so a stale dialog keeps its old
                // text.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or null title falls back to the track_has_no_title string.
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, here artist, is all-visible with text or all-gone together
                    // with its heading and divider line.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted rather than called directly, so the saved scroll offset
                                // applies after this method returns and the view holds its new
                                // text; it is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live items get a stream status lookup on their uri, unless that uri is the
                    // last one that failed.
                    if (audioItem.source.isLive()) {
                        String html = audioItem.uri;
                        // A stream lookup runs only when the uri differs from lastBadHtml; otherwise
                        // empty metadata is shown at once.
                        if (isNewHtml(html)) {
                            pendingItem = audioItem;
                            TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                                public void onPreExecute() {
                                }

                                public void onPostExecute(ShoutcastInfo metadata) {
                                }

                                public void onPostExecute(AssetInfo assetInfo) {
                                }

                                @Override
                                public void onPostExecute(StreamInfo streamInfo) {
                                    // A status page that can't be had or read is kept as the last bad one.
                                    String pageHtml = streamInfo == null ? html : null;
                                    if (pageHtml != null) {
                                        lastBadHtml = pageHtml;
                                    }
                                    // A null result passes null metadata, which showTrackInfo
                                    // renders as title only.
                                    showTrackInfo(audioItem, streamInfo == null ? null : streamInfo.shoutcastInfo);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(html);
                        }
                        else {
                            // ShoutcastInfo.empty() is the object showTrackInfo compares by
                            // reference, so this takes the same title-only path.
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        // the same listener serves asset and file lookups
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            public void onPreExecute() {
                            }

                            public void onPostExecute(ShoutcastInfo metadata) {
                            }

                            public void onPostExecute(StreamInfo streamInfo) {
                            }

                            @Override
                            public void onPostExecute(AssetInfo assetInfo) {
                                showTrackInfo(audioItem, null);
                            }
                        };
                        // Assets are opened through the asset manager with the playlist folder
                        // prefixed; other items are looked up by uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // With folder "audio" and uri "intro.mp3" the asset path is
                                // "audio/intro.mp3"; an empty or null folder leaves the uri as is.
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the catch below.
                                assetInfoTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The pending state is cleared and removal is posted through the
                                // handler, so it runs after the current showDialog call finishes.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DLG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ItemInfoTask itemInfoTask = new ItemInfoTask(listener);
                            pendingTask = itemInfoTask;
                            itemInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example after the lookup was cancelled, the
                    // progress dialog is removed without a lookup.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the radio entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (menuShuffleMode != null) {
            SubMenu menuShuffleModeSub = menuShuffleMode.getSubMenu();
            if (menuShuffleModeSub != null) {
                int id = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = menuShuffleModeSub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
        if (menuRepeatMode != null) {
            SubMenu menuRepeatModeSub = menuRepeatMode.getSubMenu();
            if (menuRepeatModeSub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = menuRepeatModeSub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingTrackIndex holds the track index stored by applyAfterStoragePermission; the sound type
     * follows from the request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permission[], int[] grantResults) {
        // Only the first grant result is read. For example, a grant for RC_NOTIFICATION_PERMISSION
        // with pendingTrackIndex 2 gives setRingtone(2, TYPE_NOTIFICATION). The pending pair is
        // cleared for every code, including codes passed to super.
        switch (requestCode) {
            case RC_RINGTONE_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RC_NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_ALARM_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, re-expands when the stored status is EXPANDED and reloads with a
     * 24-hour max age when it is SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1591451062_349d9f60f1_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated with a retained instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info lookup, dialog and status state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", audioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the receivers not yet registered; updates
     * arrive only after this point, and refreshPlaybackUi redraws with whatever service reference
     * is held now.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // The START action intent binds with BIND_AUTO_CREATE, so the service is created
                // if it is not running; bindPending blocks a second bind until connect or onStop.
                Intent intent = new Intent("com.ixlerel.dev5820.app775610.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound is set right after the bind call, before the connection arrives, so
            // onStop unbinds even when the connection never came.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }
        if (cacheReceiver == null) {
            IntentFilter iflt = AudioCacheService.newBroadcastFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, iflt);
        }
        if (audioReceiver == null) {
            // The filters list every action the receiver below compares against.
            String category = android.content.Intent.CATEGORY_DEFAULT;
            IntentFilter iflt = new IntentFilter("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED");
            iflt.addAction("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iflt.addAction("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED");
            iflt.addAction("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED");
            iflt.addAction("com.ixlerel.dev5820.app775610.broadcast.ERROR");
            iflt.addCategory(category);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                (broadcastManager).registerReceiver(audioReceiver, iflt);
            }
        }
        if (ringtoneReceiver == null) {
            String category = android.content.Intent.CATEGORY_DEFAULT;
            IntentFilter iflt = new IntentFilter("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET");
            iflt.addAction("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR");
            iflt.addCategory(category);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                (broadcastManager).registerReceiver(ringtoneReceiver, iflt);
            }
        }
        if (playlistReceiver == null) {
            String category = android.content.Intent.CATEGORY_DEFAULT;
            IntentFilter iflt = new IntentFilter("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iflt.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iflt.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iflt.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iflt.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.ERROR");
            iflt.addCategory(category);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                (broadcastManager).registerReceiver(playlistReceiver, iflt);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters all receivers and drops cached views so
     * they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (expandable) {
            if (!Audioplayer_1591451062_349d9f60f1_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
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

        // Cached view references are dropped here; setTrackTitle and refreshPlaybackUi find them
        // again.
        trackTitleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        stopRefreshSpinner();
    }

    /**
     * A primary color of -1 means none was found, and the controls keep their background; the text
     * color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called from lookup callbacks. The pending state is cleared first, so onSaveInstanceState
     * does not save a finished lookup, and the dialog work is posted to the handler.
     */
    private void showTrackInfo(AudioItem audioItem, final ShoutcastInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    // metadata is compared with ShoutcastInfo.empty() by reference. A null or
                    // empty result shows only the item title and an empty stream section.
                    if ((metadata == null) || (metadata == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // For stream metadata with name "Jazz Stream", the title becomes the item
                        // title, two line separators and "Jazz Stream"; the status line and the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (metadata.getName().length() > 0) {
                            trackInfoTitle += eol + eol + metadata.getName();
                        }
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked on each call, so only title, stream
                    // status and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them while the service holds a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return; // ignore broadcasts while another playlist is playing
            }

            if ("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name, since valueOf throws for a missing
                // or unknown value.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                    // Stopped resets seek bar, time, buttons and blinking, and blanks the title
                    // unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi sets the duration and restarts the progress updater
                        // for the new playback.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Preparing shows the new title and pause button and resets progress before
                    // playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                }

                // The list is redrawn after every state change so the rows show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else {
                    // An empty text becomes no_track. A non-empty text arriving while the service
                    // is stopped and the title shows something other than no_track is blanked
                    // instead.
                    if ("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.NOW_PLAYING_TEXT");
                        if ((text != null) && (text.length() != 0)) {
                            if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                        else {
                            text = getString(R.string.no_track);
                        }
                        setTrackTitle(text);
                    }
                    else {
                        // Of the remaining actions only ERROR changes the title; TRACK_CHANGED
                        // leads to no action.
                        if (!"com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED".equals(action)
                                && "com.ixlerel.dev5820.app775610.broadcast.ERROR".equals(action)) {
                            String error = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                            if (error != null) {
                                setTrackTitle(error);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback state in the background;
     * doInBackground returns whether any record changed, and onPostExecute redraws the list then.
     * It reads the activity's fields through the activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1591451062_349d9f60f1 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanged = false;

            AudioCacheService cacheService = activity.audioCacheService;
            if ((currentPlaylist != null) && (cacheService != null)) {
                // Caching permission and auto download come from CacheSettings and drive pinning
                // and requeuing below.
                boolean saveToExternalStorage = CacheSettings.isCachingAllowed();
                boolean autoCache = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, items are compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.itemAt(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A pinned entry loses its pin when caching is not allowed or its
                                // file is gone; an unpinned downloaded entry is pinned when its
                                // file exists and caching is allowed, and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(saveToExternalStorage && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setItemPinned(fromUri, false);
                                        hasChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (saveToExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                            cacheService.setItemPinned(fromUri, true);
                                        }
                                        else {
                                            cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        hasChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable non-live items are
                                // queued again; otherwise a PLAYING or STREAMING mark on any item
                                // other than the current playing one becomes STOPPED.
                                if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!playlistIsPlaying || !isCurrent)) {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }
                            // The current item of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service's state.
                            if (playlistIsPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        hasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and download reconciliation runs.
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.itemAt(i);
                        if (audioItem != null) {
                            String audioItemKey = audioItem.uri;
                            if (cacheService.hasItem(audioItemKey)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioItemKey);
                                if (cacheItem.pinned) {
                                    if (!(saveToExternalStorage && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setItemPinned(audioItemKey, false);
                                        hasChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (saveToExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                            cacheService.setItemPinned(audioItemKey, true);
                                        }
                                        else {
                                            cacheService.setItemStatus(audioItemKey, CacheItem.CacheState.NONE);
                                        }
                                        hasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // The list is redrawn only for a task that was not cancelled and found a change.
            if (!isCancelled() && hasChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles PlaylistManager results: loaded and expanded playlists replace the activity's one, a
     * failed load starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided against the old playlist before it is replaced: true when
                // the service has no playlist or the same one.
                boolean autoPlay = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1591451062_349d9f60f1_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The effective modes are applied, so the saved choices replace whatever modes
                    // the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The loaded playlist is saved back through the manager right after it is
                    // shown.
                    savePlaylist();

                    if (autoPlay) {
                        // autoPlay is true only with a non-null service, so the service can be
                        // used here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else {
                if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A playlist that could not be loaded is built again by expanding from
                    // resources.
                    Audioplayer_1591451062_349d9f60f1.this.startPlaylistExpand();
                }
                else {
                    if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean autoPlay = false;
                        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                            autoPlay = true;
                        }
                        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                        Playlist loadedPlaylist = Audioplayer_1591451062_349d9f60f1_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshList();
                            updateShuffleIcon(getEffectiveShuffleMode());
                            updateRepeatIcon(getEffectiveRepeatMode());

                            if (autoPlay) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        // The spinner stops even when the manager returned no playlist.
                        stopRefreshSpinner();
                    }
                    else {
                        if (!"com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusValue = intent.getStringExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS");
                            if (statusValue != null) {
                                // The STATUS extra must hold a PlaylistStatus name; only
                                // ERROR_EXPANDING leads to an action.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                                switch (status) {
                                    case ERROR_EXPANDING: {
                                        stopRefreshSpinner();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws the list, since the adapter reads the cache states through the
     * cache API.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect: selects the shared cache file, passes this activity's own cache file to
     * mergeAndDelete, gives the adapter the cache API and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1591451062_349d9f60f1_cache.dat");
            cacheSession = audioCacheService;
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(cacheSession);
            }
            activeTask = new CacheSyncTask();
            activeTask.activity = Audioplayer_1591451062_349d9f60f1.this;
            activeTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Returns early, without handing over, when the service holds a different playlist object
        // that is not the same playlist. When the service list's current index still points at the
        // playing item, that index is reused as is; otherwise the playing item is looked up in the
        // loaded list, first as an item and then by uri. For example, a playing item found by uri
        // at 7 gives current index 7; a track not found leaves the loaded index untouched.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int idx = servicePlaylist.currentIndex();
                    if ((idx == -1) || !AudioItem.isSame(servicePlaylist.itemAt(idx), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            idx = loadedPlaylist.indexOf(audioItem);
                            if (idx == -1) {
                                idx = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            idx = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(idx)) {
                        loadedPlaylist.setCurrentIndex(idx);
                    }
                }
                // The loaded playlist takes over the service's player state so rows show the right
                // state.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service holds a playlist of this activity or none at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service and a non-empty name of an existing file; called from
     * the background sync task.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * Sets the activity playlist's index, takes the item from the adapter, and sends a PLAY intent
     * with that index to the service; nothing happens without an adapter item or a connected
     * service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((AudioListAdapter) adapter).getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;

                // When not bound, the same intent is used to bind; otherwise the controls are
                // redrawn at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; true for any other.
     */
    private boolean isNewHtml(String url) {
        if ((url != null) && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist built only from name, source, modes and id, then sends the four
     * resource array ids and the file name with SAVE_AFTER_EXPANDING set; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591451062_349d9f60f1_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        final String AUDIOPLAYER_1591451062_349D9F60F1_SERIALIZED_KEY = "Audioplayer_1591451062_349d9f60f1/playlist_5";
        builder.name = AUDIOPLAYER_1591451062_349D9F60F1_SERIALIZED_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1591451062_349d9f60f1_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591451062_349d9f60f1_track_files);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591451062_349d9f60f1_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591451062_349d9f60f1_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591451062_349d9f60f1_track_types);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451062_349d9f60f1_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.action.LOAD", null, this, Audioplayer_1591451062_349d9f60f1_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451062_349d9f60f1_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, restores the scroll
     * position, then runs any pending auto play.
     */
    private void refreshList() {
        if (recyclerView == null) { // not ready yet
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591451062_349d9f60f1);
            // cacheSession may still be null here; the cache connection sets it on the adapter
            // when it arrives.
            adapter.setCacheApi(cacheSession);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistIsPlaying = playlist.isSamePlaylist(servicePlaylist);
                    // The auto-play track starts only when the service is stopped, or is paused on
                    // another playlist; the index is consumed either way. For example, a service
                    // paused on this same playlist plays nothing and autoPlayIndex becomes -1.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                }
                else {
                    // Without a pending index or playOnLoad there is nothing to start.
                    if (!playOnLoad) {
                        return;
                    }
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistIsPlaying = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(0);
                    }
                }
                playOnLoad = false;
            }
        }
    }

    /**
     * The saved preference comes first; the playlist, then the service, then OFF are used only
     * when getAppPreferences returns null, because getSavedRepeatMode defaults to OFF whenever
     * preferences exist.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat mode: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored string that is not a RepeatMode name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Shared-preferences file for the saved shuffle and repeat modes; the scroll position lives
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlerel.dev5820.app775610.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first row, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int index;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's player state and current index.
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
     * True when the service holds the same playlist as the activity, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes a phone when TelephonyManager is not available.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid index, a non-live track and, for
     * ringtones only, a phone, showing a toast at the first failure; then SetRingtoneService does
     * the work.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.itemAt(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 the permission is granted at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending pair, then offers the system write-settings screen for this package; its
     * return lands in onActivityResult with RC_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app775610"));
                        startActivityForResult(intent, RC_MANAGE_WRITE_SETTINGS);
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
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the menu item present the spinner is attached and the flag cleared; otherwise the flag
     * stays set for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, and makes the time visible again because
     * a blink may have left it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other type.
     */
    private String getSoundTypeName(int type) {
        int messageResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                messageResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                messageResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                messageResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(messageResId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saving and comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A playing state counts only while the service holds this playlist; exactly one of play and
     * pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary color when a toolbar theme exists;
     * otherwise the previous accent stays. The icon color starts as the accent and becomes the
     * theme's secondary color when a toolbar theme exists.
     */
    private void applyThemeColors(int textColor) {
        // accent color for the playback controls, track title and times
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }

        // icon color for the shuffle and repeat indicators
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Empty or null text shows nothing; the toast is created once and reused.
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
     * Removes the progress view from the refresh item and clears the replay flag.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again, then either shows the playing playlist's duration, position,
     * title and buttons, or resets everything to the idle no_track state when the service does not
     * hold this playlist.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the status text
                    // is missing or shows no_track, so an error or stream title already shown
                    // stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress updates only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Seek bar values use the service's position and duration units, since the bar's
                // max is the service duration.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            // only user changes move the playback position
                            return;
                        }
                        // Seeking affects the service only while it holds this playlist; the time
                        // text follows the drag either way.
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static setter, so it is set before the SAVE intent,
     * which carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager.action.SAVE", null, this, Audioplayer_1591451062_349d9f60f1_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451062_349d9f60f1_playlist.json");
        Audioplayer_1591451062_349d9f60f1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, year) uri" with each empty part and its separator left out,
     * inside the listening_to string. For title "Intro", album "Demo", artist "Band" and uri
     * "intro.mp3" it gives "Intro (Demo, Band) intro.mp3". With no title only the uri is used, and
     * with neither an empty description is passed.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else {
                        if (haveArtist) {
                            trackTitle += artist;
                            if (haveYear) {
                                trackTitle += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                trackTitle += year;
                            }
                        }
                    }

                    trackTitle += ")";
                }
                if (audioItem.hasUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.uri;
                }
                trackDescription = trackTitle;
            }
            else {
                String fname = audioItem.uri;
                if ((fname != null) && (fname.length() > 0)) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }
}
