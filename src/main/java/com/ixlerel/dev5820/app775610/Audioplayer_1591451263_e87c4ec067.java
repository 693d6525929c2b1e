/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with track downloads handled by a bound AudioCacheService. The playlist is either
 * built at once from array resources or loaded and expanded by a PlaylistManager service. The
 * results of that work come back as local broadcasts, and PlaylistManagerReceiver swaps the new
 * playlist into the activity and the service. Player state, position and now-playing text also
 * arrive as local broadcasts and update the control strip. Context menu items encode the list
 * position in the item id and the action in the group id, and ringtone actions pass through
 * write-settings and storage permission steps. Services are bound and receivers registered in
 * onStart, then unbound and unregistered in onStop.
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
import android.graphics.Color;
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
 * Activity for one audio playlist. It is its own click listener for the control buttons, and the
 * list adapter calls back into it for row taps and row context menus. Most state lives in fields
 * shared by the lifecycle callbacks, the service connections and the broadcast receivers, so a
 * field set in one of them is often read in another.
 */
public class Audioplayer_1591451263_e87c4ec067 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Permission request codes. They are passed to requestPermissions, stored in
     * pendingPermissionRequest, and matched again in handleStoragePermission and
     * onRequestPermissionsResult, so all three places must agree on them.
     */
    private static final int PERMISSION_CALLBACK_RW_FOR_RINGTONE = 1;
    private static final int PERMISSION_CALLBACK_RW_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_CALLBACK_RW_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request once the user returns.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each one names an action, while the menu item id carries the list
     * position, and onContextItemSelected switches on the group.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_CACHE = 11;
    private static final int GROUP_ID_CACHE_QUEUE = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_LIST_ITEM = 14;
    private static final int GROUP_ID_NEW_LIST_ITEM = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_POSITION = 18;
    private static final int GROUP_ID_CACHE_DELETE = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the track info sheet, and the
     * progress dialog shown while its data is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Value sent as the PLAYER_TYPE extra on every intent that starts or binds the audio service
     * from this activity.
     */
    private static final int DEFAULT_PLAYER_TYPE = 0;

    /**
     * Playlist shown in the list. It is replaced by PlaylistManager broadcasts, and in
     * onServiceConnected by the service's own object when both are the same logical playlist.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder in playerConnection; null before the first connection and after
     * onDestroy, so every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Audioplayer_1591451263_e87c4ec067.AudioServiceReceiver audioStateReceiver;
    private Audioplayer_1591451263_e87c4ec067.AudioCacheServiceReceiver cacheReceiver;
    private Audioplayer_1591451263_e87c4ec067.PlaylistCacheTask cacheTask;
    private Audioplayer_1591451263_e87c4ec067.SetRingtoneReceiver ringtoneReceiver;
    private Audioplayer_1591451263_e87c4ec067.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Same object as audioCacheService once the cache service connects, handed to the list adapter
     * so rows can show download state; cleared again on disconnect.
     */
    private AudioCacheApi cacheEntry;

    /**
     * Resource id of the app label, filled in onCreate from the application info; used for the
     * fallback share text.
     */
    int appNameResId = -1;

    /**
     * Ringtone request and list position kept while a permission dialog or the settings screen is
     * open; -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private boolean cacheBound;

    /**
     * When true, refreshTrackList and onServiceConnected play track 0 if the service is stopped or
     * paused on another playlist, then clear it.
     */
    private boolean refreshPending;
    /**
     * Track info dialog state. These fields are written to the saved instance state and read back
     * in onCreate, so the dialog can be rebuilt with the same content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * Item whose info is being fetched; non-null only while the progress dialog is up, and saved
     * as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Uri of the live stream whose status fetch last failed; isHtmlChanged compares against it so
     * the same stream is not fetched again, and it survives recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist's tracks need expansion by PlaylistManager. It decides whether
     * onRestart reloads and onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean isRetaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item when the menu keeps it; its action view is swapped for a spinner while
     * the playlist is expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; restored from the saved state so it
     * survives rotation.
     */
    private boolean refreshNeeded;
    /**
     * Stored under StartProgressWhenActionReady in the saved state, so a spinner requested before
     * rotation shows again on the new menu.
     */
    private boolean progressActive;

    /**
     * Control views found lazily. Setting one back to null forces a fresh lookup, and
     * updatePlayerUi treats a null titleView as a reason to rewrite the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Last text put in the title view. Several branches compare it with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused through setText, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private static boolean firstLaunch = true;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * Shared across instances and used only to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * serviceBound is set when the connection arrives. bindRequested is set before bindService, so
     * onStart and playTrack do not bind twice while a connection is pending; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Flags that decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Blink phase of the current-time label, flipped on each blinkTimer tick.
     */
    private boolean titleVisible = false;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * either by refreshTrackList or by onServiceConnected, whichever finds both playlist and
     * service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Posts dialog and UI work to the main thread from task callbacks and from onPrepareDialog.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds share text for one item as "title (album, artist, year) uri". A part is left out when
     * it is null or empty. For example, title Song, no album, artist Band and year 1999 gives
     * "Song (Band, 1999)", followed by the uri if the item has one. With no title only the uri is
     * used, and a null item gives empty text.
     */
    private String describeTrack(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                String title = currentItem.title;
                boolean hasAlbum = currentItem.album != null && currentItem.album.length() > 0;
                String album = currentItem.album;
                boolean hasArtist = currentItem.artist != null && currentItem.artist.length() > 0;
                String artist = currentItem.artist;
                boolean hasYear = currentItem.year != null && currentItem.year.length() > 0;
                String year = currentItem.year;
                // The parenthesised part appears only if at least one of album, artist or year is
                // present, in that order, separated by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (currentItem.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
                text = title;
            } else if (currentItem.uri != null && currentItem.uri.length() > 0) {
                text = currentItem.uri;
            }
        }

        // The result always goes through the listening_to format, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591451263_e87c4ec067_activity_title);
    }

    /**
     * From API 23 on, writing system settings needs a grant from the user, checked with
     * Settings.System.canWrite. Earlier releases need no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
     * manager counts as having telephony. The result hides the ringtone menu entry and blocks
     * TYPE_RINGTONE in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setAsRingtone requires mounted external storage before starting SetRingtoneService.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request code and position first, because onRequestPermissionsResult and the
     * rationale dialog read them back later. Without the storage permission, it shows a rationale
     * or asks directly. With the permission, it maps the request code to a ringtone type, calls
     * setAsRingtone at once, and clears the pending state.
     */
    private void handleStoragePermission(int requestCode, int itemPosition) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the system says the user declined the permission before
            // without blocking further requests.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The stored request code is reused so that the result arrives in the matching
                            // case of onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1591451263_e87c4ec067.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            // Declining or dismissing clears the pending request so that a later result
                            // cannot act on a stale position.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audioplayer_1591451263_e87c4ec067.this.pendingPermissionRequest = -1;
                                Audioplayer_1591451263_e87c4ec067.this.pendingPermissionPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1591451263_e87c4ec067.this.pendingPermissionRequest = -1;
                        Audioplayer_1591451263_e87c4ec067.this.pendingPermissionPosition = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // For example, PERMISSION_CALLBACK_RW_FOR_NOTIFICATION becomes
            // RingtoneManager.TYPE_NOTIFICATION. An unknown code does nothing, but the pending
            // state is still cleared.
            switch (requestCode) {
                case PERMISSION_CALLBACK_RW_FOR_RINGTONE:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_CALLBACK_RW_FOR_NOTIFICATION:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_CALLBACK_RW_FOR_ALARM:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Always explains first, then opens the system write-settings screen on OK. onActivityResult
     * rechecks canWriteSettings and continues to handleStoragePermission with the stored request
     * and position, so both fields must be set before the dialog.
     */
    private void handleWriteSettingsPermission(int requestCode, int itemPosition) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionPosition = itemPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app775610"));

                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audioplayer_1591451263_e87c4ec067.this.pendingPermissionRequest = -1;
                        Audioplayer_1591451263_e87c4ec067.this.pendingPermissionPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Audioplayer_1591451263_e87c4ec067.this.pendingPermissionRequest = -1;
                Audioplayer_1591451263_e87c4ec067.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog, which fire no button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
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
     * Color.WHITE means no usable toolbar color, so the primary color falls back to the toolbar
     * theme's primary when that theme resolves. Any other value becomes the primary color
     * directly. The secondary color starts equal to the primary and is replaced by the theme's
     * secondary color when a toolbar theme exists. onCreate calls this with WHITE and
     * onToolbarSwatchReady calls it with the toolbar text color.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int triedResId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (triedResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, triedResId));
            }
        } else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeResId), primaryColor);
        }

        // Each view is null-checked because the controls come from a ViewStub that may not have
        // inflated. Play, pause, previous, next and the time labels use the primary color; shuffle
        // and repeat use the secondary color as their resting tint.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order: external storage, a playlist, a valid index, a non-live source, and
     * telephony when a phone ringtone is asked for. Each failed check gives a toast. Otherwise it
     * starts SetRingtoneService with the item, the playlist folder and the type. A notification or
     * alarm sound is still allowed on a device without telephony.
     */
    private void setAsRingtone(int itemPosition, int ringtoneType) {
        if (isExternalStorageReady()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.itemAt(itemPosition);
                }

                if (item != null) {
                    // A live stream has no file to save, so the toast names the requested sound
                    // type.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing the largest file age in
     * milliseconds. onCreate passes 0 when a track info dialog is showing or being restored. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1591451263_e87c4ec067_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451263_e87c4ec067_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the static
     * setCurrentPlaylist, which must be called before startService so the manager sees this
     * playlist.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591451263_e87c4ec067_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451263_e87c4ec067_playlist.json");
        Audioplayer_1591451263_e87c4ec067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display labels and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Clears the task and pending item first, so onSaveInstanceState stops saving an item that is
     * no longer being fetched. The dialog work is posted to the UI handler because the caller may
     * be a task callback. With real stream data, the title gains the station name after a blank
     * line and the stream section lists status, listeners, peak, maximum and bitrate. Otherwise
     * only the item title is used.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // This compares references, so only the exact object returned by
                    // ShoutcastInfo.empty() counts as having no stream data.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // For example, item title Morning and station name Station A give
                        // "Morning", a blank line, then "Station A". An empty name leaves just the
                        // item title.
                        if (metadata.getName().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online flag picks the online label. Each count then gets its
                        // own line, with current and total listeners formatted together.
                        String status = getString(metadata.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.totalListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked for streams so onPrepareDialog hides
                    // those rows, and the scroll position restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Same posting pattern as showTrackInfo, but for tag data. A null metadata object gives empty
     * artist, album and year, so those rows hide, and the stream section is always cleared.
     */
    private void showTagInfo(final AudioItem item, final AssetInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoTitle = item.title;
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // True unless the address is the one that last failed to deliver stream info.
    private boolean isHtmlChanged(String html) {
        // A null uri also returns false, so onPrepareDialog shows empty stream info without
        // starting a fetch.
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks the view up once and caches it; it silently does nothing when the control strip has no
     * such view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Stops the blink and leaves the time label visible. The blink runs only while paused.
     */
    private void stopTitleBlink() {
        // The timer is stopped only when the time view is also known. The view is forced back to
        // VISIBLE because a blink tick may have left it INVISIBLE.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the later
     * no_track comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Pause is shown only when playing is true and the service holds this activity's playlist;
     * otherwise play is shown. For example, while the service plays another playlist, this screen
     * shows the play button.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick shows or hides the current-time label by the current phase and then flips the
     * phase, which makes the time blink. It is started when the state is Paused and stopped on
     * Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }

    });

    /**
     * Lowercases the type name and appends a suffix, giving "audio_event".
     */
    private static String sendPlaybackEvent() {
        StringBuilder actionBuilder = new StringBuilder();
        actionBuilder.append("Audio".toLowerCase()).append("_event");
        return actionBuilder.toString();
    }

    /**
     * Sets the playlist's current index, then takes the item from the adapter, so nothing starts
     * while there is no adapter or the index is out of range. With a connected service, it
     * installs the playlist, sends the play action with the track index, and either binds or
     * refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", trackIndex);
                startService(audioIntent);

                // Clearing the cached title view makes updatePlayerUi write the service's
                // now-playing text, instead of keeping a title from the previous track.
                titleView = null;

                // The service has just been started, so binding here attaches to the running
                // instance, and onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain icon with the secondary tint. SHUFFLE keeps the icon and
     * switches to the primary tint. Any other value resets to the plain icon and secondary tint
     * and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon in the secondary tint, ONE_TRACK the repeat-one icon in primary,
     * and ALL_TRACKS the plain icon in primary. Any other value resets to the plain icon in the
     * secondary tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses the effective modes, where saved preferences come before the playlist or service
     * values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands a freshly loaded playlist to the service, keeping the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist must be present; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentGlobalPlaylist = audioService.getPlaylist();
            if (currentGlobalPlaylist != null) {
                Playlist.checkConsistency();

                // Callers have already set the playlist field to newPlaylist. When the service
                // holds that same object, no index alignment is needed. When the service holds a
                // different logical playlist, it is left alone so another screen's playback is not
                // replaced.
                if (!currentGlobalPlaylist.isSameObject(playlist)) {
                    if (!currentGlobalPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the item at that index is still the service's
                    // current item. Otherwise the new playlist is searched by item, then by uri.
                    // For example, a track that moved from index 2 to 5 during expansion is found
                    // again at 5.
                    int currentIndex = currentGlobalPlaylist.currentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(currentGlobalPlaylist.itemAt(currentIndex),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 (track not found, or no current item) leaves the new
                    // playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the service's state lets the list rows show the same play state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED both install the new playlist while
     * keeping the current shuffle and repeat modes. LOADED also saves the file, refreshes the
     * player UI and restarts the blink when paused. NOT_LOADED starts an expansion, and an
     * expansion error hides the spinner. Any other action, such as PLAYLIST_SAVED, has no effect
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, by comparing the service's
                // playlist with the old one. A service with no playlist also counts, so the first
                // loaded playlist gets installed into the service.
                final boolean previouslyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the new playlist inherits them rather than its
                // own stored values.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1591451263_e87c4ec067_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();
                    // Saving right after loading rewrites the file with the modes and the index
                    // just applied.
                    savePlaylistToFile();

                    if (previouslyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean previouslyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1591451263_e87c4ec067_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();

                    if (previouslyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, because valueOf
                    // throws on anything else.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Creates the adapter on first use, attaching the cache API, and later only swaps the
     * playlist. It then restores the saved scroll position. With both playlist and service
     * available, a pending autoPlayTrack or refreshPending starts playback, unless that would
     * interrupt this playlist's own paused playback or other playback in progress. When the
     * service is not bound yet, both stay pending for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1591451263_e87c4ec067));
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(cacheEntry);
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // autoPlayTrack takes priority and is cleared even when it did not play. For example,
            // launching with track 3 while the service is paused on this same playlist plays
            // nothing and drops the request.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returning here keeps refreshPending as it is, because there was nothing pending
                // to clear.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control strip, but only while the service holds
     * this activity's playlist. State changes switch the buttons, blink and progress. Position
     * changes move the seek bar. Text changes update the title, and errors replace the title with
     * the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if (isCurrentPlaylistPlaying() == false) {
                // ignore broadcasts from background playlists
                return;
            }

            if ("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);

                // The STATE extra must be an AudioService.PlayerState name, because valueOf throws
                // on null or unknown values.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // On Stopped the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String newText = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. When the player is stopped and the title
                // shows something other than no_track, the new text is blanked, matching the
                // Stopped branch above.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }

                setTrackTitle(newText);
            } else if ("com.ixlerel.dev5820.app775610.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * True whenever the bound service holds the same logical playlist, whether or not it is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. This is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app775610.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the saved preference, then the playlist's mode, then the service's mode,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns SEQUENTIAL when nothing is saved. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }

        return null;
    }

    /**
     * Returns OFF when nothing is saved; the stored name must be a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }

        return null;
    }

    /**
     * Reads the listIndex written by saveListState, defaulting to the top, and scrolls the layout
     * manager there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current track. commit writes synchronously, so the values are on
     * disk before the activity goes on.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = firstItemPosition != -1 ? firstItemPosition : 0;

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
     * Sets the mode on the activity's playlist, shuffling it when turning shuffle on, and then on
     * the service's playlist. It then updates the indicator, saves the mode name and shows the
     * optional message. Turning shuffle off only changes the mode field and does not restore an
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // reshuffle the service's playlist unless it shares the order just shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first so playback follows the new mode at once; then the playlist, the
     * indicator and the saved preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Parks an empty placeholder playlist, with name, id and current modes, in the
     * PlaylistManager's static slot. It then sends EXPAND with the resource ids of the file,
     * title, description and type arrays, asking the manager to save afterwards. The spinner is
     * shown until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591451263_e87c4ec067_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1591451263_e87c4ec067/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the class name, the same as in onCreate's direct build.
        builder.id = getClass().getName();

        Audioplayer_1591451263_e87c4ec067_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591451263_e87c4ec067_track_files);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591451263_e87c4ec067_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591451263_e87c4ec067_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591451263_e87c4ec067_track_types);
        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME", "Audioplayer_1591451263_e87c4ec067_playlist.json");

        intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Chooses share text in this order: the service's now-playing text, if it is not no_track,
     * followed by the current item's uri. If the service has no track, the playlist's selected
     * track is described. If both give nothing, the app title is used. The service's track is used
     * even when it belongs to another playlist, since only hasTrack is checked.
     */
    private void setShareIntent() {
        String message = "";

        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null
                    && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, title);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasUri()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += currentItem.uri;
            }
        } else if (playlist != null && playlist.currentIndex() != -1) {
            // Use selected track
            message = describeTrack(playlist.currentItem());
        }

        if (message.length() == 0) {
            message = getString(R.string.listening_to, AppResources.getTitle(this, appNameResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(shareIntent);
    }

    /**
     * With the menu already built, the refresh item's view is swapped for the progress layout at
     * once.
     */
    private void showRefreshAction() {
        boolean isActionSpinning = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            isActionSpinning = false;
        }

        // remembered so the menu can start it once the refresh item exists
        progressActive = isActionSpinning;
    }

    /**
     * Restores the refresh item's normal view and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressActive = false;
    }

    /**
     * Looks up the seek bar on every call because onStop clears it. If the service does not hold
     * this playlist, everything resets to the no_track state. Otherwise it loads duration,
     * position and title, schedules progress polling while playing, and attaches a seek listener.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isCurrentPlaylistPlaying() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // The bar's maximum is the duration. The title is rewritten only when the view is
                // not cached yet, nothing is shown, or it still says no_track, so an error message
                // from the service is not overwritten.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text;
                    // A position of -1 means none is known, so the bar and the label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    duration = audioService.getDuration();
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        // The first poll runs one second later, and progressUpdater keeps
                        // rescheduling itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled. The service seeks only while it holds this
                        // playlist, but the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position about once a second and copies it into the bar and label. It
     * stops rescheduling as soon as the service is no longer playing, and a later updatePlayerUi
     * call starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * On connection it takes the service from the binder reference, refreshes the UI, and restarts
     * the blink when this playlist is paused. An empty service gets this playlist; a service with
     * the same logical playlist lends its object to the activity and adapter, so both share index
     * and state. Pending autoplay or refresh then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist globalPlaylist = audioService.getPlaylist();

                    if (globalPlaylist == null || globalPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.isSamePlaylist(globalPlaylist)) {
                            // Adopting the service's object makes index and state changes by the
                            // service show up directly in the list.
                            playlist = globalPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(globalPlaylist);
                            }
                        }
                    }

                    // autoPlayTrack takes priority over refreshPending, and both are cleared once
                    // handled here.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the shared cache file and calls mergeAndDelete with this activity's
     * own cache file name. It then hands the service to the adapter and starts a PlaylistCacheTask
     * to bring cache entries in line with files and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1591451263_e87c4ec067_cache.dat");
            cacheEntry = audioCacheService;
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheApi(cacheEntry);
            }
            // Each connection starts a fresh task; onStop cancels it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audioplayer_1591451263_e87c4ec067.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheEntry = null;
        }
    };

    /**
     * Any cache broadcast redraws the whole list so download states refresh.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and, when a service is
     * bound, with real playback. It returns whether anything changed, and onPostExecute redraws
     * the list only then. The activity field must be set before execute, because doInBackground
     * reads the playlist and services through it.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audioplayer_1591451263_e87c4ec067 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Playlist and cache service are read once at the start, so a swap during the run does
            // not change which items are checked.
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;

            if (currentPlaylist != null && cacheService != null) {
                // fileExists below also requires isCachingAllowed. So when caching is not allowed,
                // every pinned item is unpinned and every downloaded item goes back to NONE,
                // whether or not its file exists.
                boolean autoDelete = CacheSettings.isCachingAllowed();
                boolean autoQueue = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylistPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as the
                    // current item for the isSameAs checks.
                    AudioItem currentItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = currentPlaylist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = currentPlaylist.itemAt(i);
                        if (item == null) {
                            continue;
                        }

                        final String itemUri = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);

                        if (cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUri);

                            // A pinned entry whose file is gone is unpinned.
                            if (cacheItem.pinned) {
                                final String cacheFileName = cacheItem.fileName;
                                boolean fileExists = (autoDelete && cacheService != null && cacheFileName != null && cacheFileName.length() > 0 && new File(cacheService.getFilePath(itemUri)).exists());
                                if (!fileExists) {
                                    // Reset
                                    cacheService.setItemPinned(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final String cacheFileName = cacheItem.fileName;
                                boolean fileExists = (autoDelete && cacheService != null && cacheFileName != null && cacheFileName.length() > 0 && new File(cacheService.getFilePath(itemUri)).exists());
                                if (fileExists) {
                                    cacheService.setItemPinned(itemUri, true);
                                } else {
                                    // Reset
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued items are handed back to the download
                            // queue if they are cacheable and not live.
                            if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                // Start processing queued
                                if (item.isCacheable() && !item.source.isLive()) {
                                    cacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylistPlaying || !isCurrentItem) {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }

                        // Get real current state
                        if (isCurrentPlaylistPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and file checks run, since there
                    // is no playback state to compare.
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = currentPlaylist.itemAt(i);
                        if (item == null) {
                            continue;
                        }

                        final String itemUri = item.uri;

                        if (cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                            if (cacheItem.pinned) {
                                final String cacheFileName = cacheItem.fileName;
                                boolean fileExists = (autoDelete && cacheService != null && cacheFileName != null && cacheFileName.length() > 0 && new File(cacheService.getFilePath(itemUri)).exists());
                                if (!fileExists) {
                                    // Reset
                                    cacheService.setItemPinned(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final String cacheFileName = cacheItem.fileName;
                                boolean fileExists = (autoDelete && cacheService != null && cacheFileName != null && cacheFileName.length() > 0 && new File(cacheService.getFilePath(itemUri)).exists());
                                if (fileExists) {
                                    cacheService.setItemPinned(itemUri, true);
                                } else {
                                    // Reset
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object input) {
            // doInBackground always returns a Boolean, so this cast holds. Nothing is redrawn once
            // the task is cancelled.
            Boolean changed = (Boolean) input;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR".equals(intentAction);
            }
        }

    }

    /**
     * Returns -1 when there is no default display.
     */
    private int getDisplayRotation() {
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            return display.getRotation();
        }

        return -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Decided by the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * In order: it inflates the control strip, wires the buttons, sets up the list, restores saved
     * state, and reads the autoplay extra. It then either starts an asynchronous playlist load or
     * builds the playlist at once from resources, and finally applies the theme colors. Services
     * are not bound yet, so anything needing them waits for onStart and the connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591451263_e87c4ec067_activity_title);

        // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady later looks up as a
        // LinearLayout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = getApplicationInfo().labelRes;
        }

        // True when a track info fetch was in progress before recreation; it keeps the playlist
        // load from reusing a cached file.
        boolean creatingInfo = false;

        if (savedInstanceState != null) {
            // Restore instance state data
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                creatingInfo = true;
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

            // Restoring these lets the rebuilt menu keep the refresh item and show the spinner
            // again.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When PlaylistManager is idle, the activity decides here whether to load and expand
        // asynchronously or build the playlist directly. When it is busy, for example after
        // rotation during a load, the activity waits for its broadcast. Only on a fresh launch
        // does it recompute the flags, and it shows the spinner if expansion is running.
        if (!Audioplayer_1591451263_e87c4ec067_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451263_e87c4ec067_track_types, R.array.Audioplayer_1591451263_e87c4ec067_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // a cached playlist younger than one day is reused
                long maxAge = 0;
                // maxAge stays 0 while a track info dialog is showing or being fetched.
                if (!showingTrackInfo && !creatingInfo) {
                    maxAge = 86400000L;
                }

                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1591451263_e87c4ec067/playlist_6";
                Playlist.PlaylistBuilder builderWithFiles = builder.fromResources(this,
                        R.array.Audioplayer_1591451263_e87c4ec067_track_files,
                        R.array.Audioplayer_1591451263_e87c4ec067_track_titles,
                        R.array.Audioplayer_1591451263_e87c4ec067_track_descriptions,
                        R.array.Audioplayer_1591451263_e87c4ec067_track_types);
                builderWithFiles.source = Playlist.PlaylistSource.AUTOMATIC;
                builderWithFiles.shuffleMode = getShuffleMode();
                builderWithFiles.repeatMode = getRepeatMode();
                builderWithFiles.id = getClass().getName();
                // The service is not bound yet at this point, so refreshTrackList only creates the
                // adapter and leaves any autoplay for onServiceConnected.
                playlist = builderWithFiles.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                Context context2 = this;
                int fileResId = R.array.Audioplayer_1591451263_e87c4ec067_track_files;
                int typeResId = R.array.Audioplayer_1591451263_e87c4ec067_track_types;

                // The chained assignment sets both the expandable flag and the refresh-item flag
                // to the same result.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(context2, typeResId, fileResId);
            }

            if (Audioplayer_1591451263_e87c4ec067_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        displayRotation = getDisplayRotation();

        // WHITE makes applyColorTheme take its colors from the theme until the toolbar swatch
        // arrives.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Only expandable playlists are reloaded. An EXPANDED status triggers a fresh expansion, and
     * SAVED triggers a load that reuses a file up to one day old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audioplayer_1591451263_e87c4ec067_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the four local receivers. Each receiver is
     * guarded by a null check, so a repeated onStart does not register it twice; onStop
     * unregisters them and sets them back to null. The UI is refreshed last, and it shows the
     * no_track state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set first so a bind still pending is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent = new Intent("com.ixlerel.dev5820.app775610.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so a failed bind leaves it false and it
            // is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = AudioCacheService.newBroadcastFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app775610.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new Audioplayer_1591451263_e87c4ec067.AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audioplayer_1591451263_e87c4ec067.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Play installs this playlist in the service and plays its current index (0 without a
     * playlist). Pause and stop send the matching service actions. Previous and next go to the
     * service when it holds this playlist; otherwise they only move the selection in the local
     * playlist and redraw the list. Shuffle toggles, and repeat cycles OFF, then ONE_TRACK, then
     * ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int position = playlist != null ? playlist.currentIndex() : 0;
                        audioIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
                        startService(audioIntent);

                        sendPlaybackEvent();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    return;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode newShuffleMode = null;
                    String toastMessage = null;
                    // The toggle reads the effective mode, so the preference saved last decides
                    // the next state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastMessage = getString(R.string.audio_shuffle_is_on);
                    } else {
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastMessage = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(newShuffleMode, toastMessage);
                    return;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode newRepeatMode = null;
                    toastMessage = null;
                    switch (getRepeatMode()) {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastMessage = getString(R.string.repeating_current_song);
                            setRepeatMode(newRepeatMode, toastMessage);
                            break;
                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastMessage = getString(R.string.repeating_all_songs);
                            setRepeatMode(newRepeatMode, toastMessage);
                            return;
                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            toastMessage = getString(R.string.repeat_is_off);
                            setRepeatMode(newRepeatMode, toastMessage);
                            break;
                        default:
                            break;
                    }
                    return;
            }
        }
    }

    /**
     * Share becomes an always-visible action with its icon, or is removed. Refresh is kept only
     * when refreshNeeded, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, with repeat
     * defaulting to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem shuffle = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeat = submenu.findItem(id);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left unhandled fall through to the superclass. Refresh saves the list position before
     * expanding, so refreshTrackList scrolls back to the same row once the new playlist arrives.
     * The repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                sendPlaybackEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                setShareIntent();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * A negative position is ignored; a valid one plays the tapped track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        sendPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the row position as its item id and its action as its group id.
     * Cacheable, non-live items get cancel while downloading or queued, delete once cached, and
     * otherwise both download-and-play and download. Pause, stop and reset appear only for the
     * playlist's current index, even when the service is playing something else.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices without telephony.
            if (allowRingtone && hasTelephony()) {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                CacheItem cached = audioCacheService != null && audioCacheService.hasItem(item.uri) ? audioCacheService.getCacheItem(item.uri) : null;
                if (cached != null && (cached.state == CacheItem.CacheState.DOWNLOADING || cached.state == CacheItem.CacheState.QUEUED)) {
                    menu.add(GROUP_ID_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(GROUP_ID_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_cached_file);
                } else {
                    menu.add(GROUP_ID_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_ID_CACHE_QUEUE, position, 0, R.string.audio_context_menu_download);
                }
            }
            menu.add(GROUP_ID_LIST_ITEM, position, 0, R.string.audio_context_menu_play);
            if (playlist.isCurrentIndex(position)) {
                menu.add(GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_ID_RESET_POSITION, position, 0, R.string.audio_context_menu_reset);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position, and the group id carries the action. Both are set
        // in onCreateContextMenu.
        int itemPosition = menuItem.getItemId();
        // Each branch returns true once its group matches, even when its own checks stop it from
        // acting.
        if (itemPosition != -1) {
            AudioItem item;

            switch (menuItem.getGroupId()) {
                // Only the item is stored and the progress dialog shown; onPrepareDialog reads
                // pendingTrackInfoItem and starts the fetch.
                case GROUP_ID_TRACK_INFO:
                    if (this.playlist != null) {
                        item = this.playlist.itemAt(itemPosition);
                        if (item != null) {
                            this.pendingTrackInfoItem = item;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    return true;
                case GROUP_ID_RINGTONE:
                    if (allowRingtone) {
                        // Settings write access is needed first, so the storage permission step
                        // comes second, either directly or after the settings screen returns.
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_CALLBACK_RW_FOR_RINGTONE, itemPosition);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_CALLBACK_RW_FOR_RINGTONE, itemPosition);
                        }
                    }

                    return true;
                case GROUP_ID_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_CALLBACK_RW_FOR_NOTIFICATION, itemPosition);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_CALLBACK_RW_FOR_NOTIFICATION, itemPosition);
                        }
                    }

                    return true;
                case GROUP_ID_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_CALLBACK_RW_FOR_ALARM, itemPosition);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_CALLBACK_RW_FOR_ALARM, itemPosition);
                        }
                    }

                    return true;
                case GROUP_ID_SHARE:
                    if (allowShare) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            item = playlist.itemAt(itemPosition);
                            if (item != null) {
                                String message = describeTrack(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppResources.getTitle(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    return true;
                // Builds a play intent for this track as a PendingIntent, carrying the playlist
                // id, the manager prefix, the title and a playlist load intent. The cache service
                // fires it when the download finishes. Each PendingIntent gets its own request
                // code from IdGenerator, so the system does not merge it with another one for the
                // same component.
                case GROUP_ID_CACHE:
                    if (this.playlist != null) {
                        item = this.playlist.itemAt(itemPosition);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            // Prepare a PendingIntent to be called on completion
                            int requestCode = IdGenerator.next();

                            final Playlist playlistToHandle = this.playlist;
                            final String trackTitle = item.title;

                            Intent receiverIntent = new Intent("com.ixlerel.dev5820.app775610.audio.action.PLAY", null,
                                    this, AudioService.class);
                            receiverIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", itemPosition);
                            receiverIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);

                            if (playlistToHandle != null) {
                                receiverIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_ID", playlistToHandle.id);
                            }

                            receiverIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591451263_e87c4ec067_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && trackTitle.isEmpty() == false) {
                                receiverIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audioplayer_1591451263_e87c4ec067_PlaylistManager.createLoadIntent(this, "Audioplayer_1591451263_e87c4ec067_playlist.json");
                            PendingIntent loadCallback = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            receiverIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_LOAD_INTENT", loadCallback);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, receiverIntent, 0);
                            if (pendingIntent != null) {
                                final String trackId = item.uri;
                                // When bound, the download is requested directly; otherwise a
                                // DOWNLOAD intent with autoplay starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackId, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", trackId);
                                    cacheIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                sendPlaybackEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                case GROUP_ID_CACHE_QUEUE:
                    if (this.playlist != null) {
                        item = this.playlist.itemAt(itemPosition);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.queueDownload(item.uri);
                            }
                        }
                    }

                    return true;
                case GROUP_ID_CACHE_CANCEL:
                    if (this.playlist != null && audioCacheService != null) {
                        item = this.playlist.itemAt(itemPosition);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    return true;
                case GROUP_ID_LIST_ITEM:
                case GROUP_ID_NEW_LIST_ITEM:
                    playTrack(itemPosition);

                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();

                    return true;
                case GROUP_ID_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track.
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    return true;
                case GROUP_ID_STOP:
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    return true;
                case GROUP_ID_RESET_POSITION:
                    // For this playlist's current track the service seeks to 0 and the cached size
                    // is set to 0. For any other row only the cached size is reset, which needs
                    // the cache service.
                    if (audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(this.playlist.uriAt(itemPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.uriAt(itemPosition), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                case GROUP_ID_CACHE_DELETE:
                    if (this.playlist != null) {
                        item = this.playlist.itemAt(itemPosition);
                        if (item != null) {
                            final String trackId = item.uri;
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", trackId);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(trackId);
                            }
                        }
                    }

                    return true;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Saving here means restoreListScroll brings the list back to the same row after the activity
     * returns.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        isRetaining = false;
    }

    /**
     * Writes the keys onCreate reads back. While the info dialog is open, its scroll offset is
     * read live from the dialog's scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onUserLeaveHint() {
    }

    /**
     * Runs each time a dialog is shown. For the progress dialog, live streams fetch stream status
     * unless their uri failed last time. Assets are opened under the playlist folder and their
     * tags read, and other items are read from their uri. Each result ends in showTrackInfo or
     * showTagInfo. Failures that stop a fetch from starting dismiss the dialog and show a toast.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isHtmlChanged(item.uri)) {
                            this.pendingTrackInfoItem = item;

                            TrackInfoTaskListener stationHandler = new TrackInfoTaskListener() {

                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onPostExecute(ShoutcastInfo result) {
                                }

                                @Override
                                public void onPostExecute(AssetInfo result) {
                                }

                                // The task hands on null when the status page can't be had.
                                @Override
                                public void onPostExecute(StreamInfo result) {
                                    if (result != null) {
                                        onResult(result.shoutcastInfo);
                                    } else {
                                        onError(null);
                                    }
                                }

                                public void onResult(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }

                                public void onError(Exception ex) {
                                    // Recording the failed uri makes the next info request for
                                    // this stream show empty status without fetching.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }

                            };
                            StreamInfoTask task = new StreamInfoTask(stationHandler);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;

                        TrackInfoTaskListener assetHandler = new TrackInfoTaskListener() {

                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onPostExecute(ShoutcastInfo result) {
                            }

                            @Override
                            public void onPostExecute(StreamInfo result) {
                            }

                            // The task hands on null when the tags can't be read.
                            @Override
                            public void onPostExecute(AssetInfo result) {
                                if (result != null) {
                                    onResult(result);
                                } else {
                                    onError(null);
                                }
                            }

                            public void onResult(AssetInfo metadata) {
                                showTagInfo(item, metadata);
                            }

                            public void onError(Exception ex) {
                                // Reaching the empty-stream path blanks the tag rows and leaves
                                // only title and description.
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(assetHandler);
                            trackInfoTask = assetTask;

                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // For example, folder tracks and uri a.mp3 give the asset path
                                // tracks/a.mp3; an empty or null folder leaves the uri as is.
                                if (folder != null
                                        && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    // Dismissal is posted rather than done inside onPrepareDialog,
                                    // so it runs after the dialog being prepared has been shown.
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audioplayer_1591451263_e87c4ec067.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }
                        } else {
                            ItemInfoTask task = new ItemInfoTask(assetHandler);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audioplayer_1591451263_e87c4ec067.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                }

                break;
            // Fills the inflated sheet. A missing title shows the no-title text. Artist, album,
            // year, stream status and description each show their heading, divider and text only
            // when the text is not empty, and are removed from the layout otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after layout, when the scroll
                                // view knows its content height.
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
        }
    }

    /**
     * The info sheet keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });

                dialog = builder.create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task yet the dialog still closes, but the pending item is kept.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the user returns from the settings screen, a granted write permission continues to
        // the storage permission with the stored request. A refusal clears it.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                Audioplayer_1591451263_e87c4ec067.this.pendingPermissionRequest = -1;
                Audioplayer_1591451263_e87c4ec067.this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves an expandable playlist unless PlaylistManager is already saving or expanding. It then
     * cancels the cache task, unbinds both services, unregisters every receiver, drops cached
     * views and stops the blink. The spinner request is cleared too.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1591451263_e87c4ec067_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            // The unbind also runs when only a bind was requested, because bindService already
            // registered the connection.
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        hideRefreshAction();
    }

    /**
     * The task is cancelled before the base class finishes, and the pending item and service
     * reference are dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The position comes from pendingPermissionPosition, stored before the request was made. The
     * pending fields are cleared afterwards for every request code, whether or not the permission
     * was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CALLBACK_RW_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_CALLBACK_RW_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_CALLBACK_RW_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * A non-white toolbar color also paints the control strip. The colors are then recomputed from
     * the toolbar text color, and a white text color makes applyColorTheme fall back to the
     * theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        if (toolbarBgColor != Color.WHITE) {
            this.toolbarColor = toolbarBgColor;

            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(toolbarTextColor);
    }

}
