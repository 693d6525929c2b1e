/*
 * Runs a playlist screen that lists tracks in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for download state, and mirrors both services into the seek bar, play
 * and pause buttons, track title and list rows through local broadcasts. The playlist is built at
 * once from array resources, or, when it is expandable, is loaded from or expanded into a JSON
 * file by the playlist manager service, whose broadcasts replace the playlist field and hand it to
 * the player service. Services are bound and receivers registered in onStart and released in
 * onStop, so the service, receiver and cached view fields hold live values only between those two
 * calls. Context menu entries carry the track position as their item id and an action code as
 * their group id, and drive ringtone setting behind permission prompts, sharing, track info
 * dialogs and cache downloads. Shuffle and repeat modes are written to SharedPreferences and read
 * back from there ahead of the playlist or service values.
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
 * Serves as the click listener for the transport and mode buttons and as the row-tap and
 * context-menu listener for AudioListAdapter, so every user action on the screen arrives through
 * methods of this class.
 */
public class Audioplayer_1591451512_c95262887c extends AndromoActivity
      implements View.OnClickListener, AudioListAdapter.ItemClickListener,
      AudioListAdapter.ContextMenuListener {

  /**
   * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
   * onPrepareDialog refills it every time it is shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Set to true by the static initializer when the class loads; shared by every instance of the
   * activity.
   */
  private static boolean initialized;
  /**
   * Created once by the static initializer and shared by every instance; isParentReachable
   * delegates to it.
   */
  private static AndromoActivity.ActivityHelper activityHelper;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The value -1 means not yet resolved; onCreate replaces it with AppResources.getThemeColor, and
   * the share actions pass it to AppResources.getTitle.
   */
  int themeIndex = -1;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Together with pendingTrackIndex this holds a ringtone request across permission dialogs: the
   * kind code 1, 2 or 3 and the row position, with -1 in both meaning nothing is pending. The kind
   * code doubles as the request code for requestPermissions, which is how
   * onRequestPermissionsResult knows which sound type to set.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private Playlist playlist;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int accentColor = 0xdfffffff;
  private int controlsBackgroundColor;
  private int iconTint = 0xdfffffff;
  /**
   * serviceBound turns true in onServiceConnected, while serviceBinding turns true as soon as
   * bindService is called; onStart checks both so it never binds twice, and onStop unbinds when
   * either is set, which also covers a bind whose connection has not arrived yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private TextView trackTitleView;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView totalTimeView;
  /**
   * Flipped on each blink tick; it decides whether the next tick shows or hides the current-time
   * text.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private AudioCacheService cacheService;
  /**
   * Created and executed when the cache service connects, cancelled and dropped in onStop.
   */
  private Audioplayer_1591451512_c95262887c.CacheSyncTask cacheSyncTask;
  private boolean cacheBound;
  /**
   * The cache interface handed to the list adapter: set from the cache service on connect and
   * cleared on disconnect. refreshList passes it to a newly created adapter, so an adapter built
   * after the connection still receives it.
   */
  private AudioCacheApi pendingLoad;
  private int lastRotation = -1;
  /**
   * Row to start playing once, taken from the launching intent's AutoPlayTrack extra; -1 means
   * none. Whichever runs first of the player connection callback and refreshList consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Copy of the last text passed to setTrackTitle; it is saved in the instance state and compared
   * with the no_track string to tell real titles from the placeholder.
   */
  private String statusText;

  /**
   * Item whose details are being fetched for the info dialog. It survives recreation through the
   * instance state, and a restored non-null value makes onCreate treat the start as a rotation
   * during a fetch.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose status info could not be had; isNewBadHtml compares against
   * it so a second info request for the same stream skips the network fetch.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * True while the track info dialog is shown; the dialog's OK button and cancel listener clear
   * it, and onCreate uses it to force a fresh playlist load.
   */
  boolean showingTrackInfo;
  private boolean playlistIsExpandable;
  /**
   * When true, the player connection callback and refreshList start playback from row 0; onCreate
   * resets it to false.
   */
  private boolean needsListRefresh;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the refresh menu item existed, so
   * onCreateOptionsMenu can start it once the menu is built.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps its refresh item; onCreate sets it for expandable
   * playlists and it is saved across recreation.
   */
  private boolean needRefreshAction;

  /**
   * The trackInfo fields hold the contents of the info dialog and its scroll offset; they are
   * saved and restored with the instance state so onPrepareDialog can refill the dialog after
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Each tick toggles the current-time text between visible and invisible, giving a blinking time
   * while playback is paused. The paused-state handlers start the timer and stopBlinking stops it
   * and leaves the text visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Audioplayer_1591451512_c95262887c.this.currentTimeView
            != null) {
        Audioplayer_1591451512_c95262887c.this.currentTimeView.setVisibility(
              Audioplayer_1591451512_c95262887c.this.blinkVisible
                    ? View.VISIBLE
                    : View.INVISIBLE);
        Audioplayer_1591451512_c95262887c.this.blinkVisible =
              !Audioplayer_1591451512_c95262887c.this.blinkVisible;
      }
    }
  });
  /**
   * Pulls the playback position from the service into the seek bar and time text, then reposts
   * itself on the seek bar one second later for as long as the service reports playing. The loop
   * ends once playback stops or when the service or seek bar field is null, which onStop brings
   * about by clearing seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Audioplayer_1591451512_c95262887c.this.audioService == null
            || Audioplayer_1591451512_c95262887c.this.seekBar == null) {
        return;
      }

      int position = Audioplayer_1591451512_c95262887c.this.audioService
            .getPosition();
      // A position of -1 stands for an unknown position, so the time text falls back to 0:00
      // instead of a formatted value.
      if (position != -1) {
        Audioplayer_1591451512_c95262887c.this.seekBar.setProgress(position);
        Audioplayer_1591451512_c95262887c.this.setCurrentTimeText(
              TimeFormatter.format(position));
      } else {
        Audioplayer_1591451512_c95262887c.this.seekBar.setProgress(position);
        Audioplayer_1591451512_c95262887c.this.setCurrentTimeText("0:00");
      }

      if (Audioplayer_1591451512_c95262887c.this.audioService.isPlaying()) {
        Audioplayer_1591451512_c95262887c.this.seekBar.postDelayed(
              Audioplayer_1591451512_c95262887c.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the event name by lower-casing "Audio" and joining it to "event" with an underscore,
   * giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + '_' + "event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1591451512_c95262887c_activity_title);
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
   * A background of -1 means no swatch color was found, so the controls keep their layout
   * background; the text color is passed on to applyThemeColors, which treats -1 the same way and
   * falls back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int background, int text) {
    if (background != -1) {
      this.controlsBackgroundColor = background;
      LinearLayout llayout = (LinearLayout) this.findViewById(
            R.id.music_controls);
      if (llayout != null) {
        llayout.setBackgroundColor(this.controlsBackgroundColor);
      }
    }

    this.applyThemeColors(text);
  }

  /**
   * Maps a RingtoneManager type to the label used in error toasts; any other value throws
   * IllegalArgumentException, so callers must pass one of the three constants handled below.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException(
              "Invalid type: " + String.valueOf(ringtoneType));
    }

    return this.getString(resId);
  }

  /**
   * Before Android M the check is skipped and true is returned; from M on the answer comes from
   * Settings.System.canWrite for this context.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Stores the pending request first, because the dialog answers asynchronously. OK opens the
   * system write-settings screen for this package with request code 50, whose outcome returns
   * through onActivityResult; Cancel, or dismissing the dialog, clears the pending fields.
   */
  private void promptWriteSettingsPermission(int ringtoneType, int trackIndex) {
    this.permissionRequestCode = ringtoneType;
    this.pendingTrackIndex = trackIndex;

    this.showConfirmDialog(this.getString(
          R.string.write_settings_permission_request), new DialogInterface
          .OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialog,
                                final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ixlerel.dev5820.app775610"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Audioplayer_1591451512_c95262887c.this.permissionRequestCode = -1;
            Audioplayer_1591451512_c95262887c.this.pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialog) {
        Audioplayer_1591451512_c95262887c.this.permissionRequestCode = -1;
        Audioplayer_1591451512_c95262887c.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * For request code 50 the permission is checked again directly instead of trusting resultCode.
   * When it is granted and a request is still pending, setTrackAsSound resumes it and goes on to
   * the storage permission check; otherwise the pending request is dropped. Every request code, 50
   * included, is also passed to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode,
                               Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.permissionRequestCode != -1
              && this.pendingTrackIndex != -1) {
          this.setTrackAsSound(this.permissionRequestCode,
                this.pendingTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  // The request code is 1 for ringtone, 2 for notification sound and 3 for alarm sound
  private void setTrackAsSound(final int ringtoneType,
                               final int trackIndex) {
    // The pending fields are set again because a storage permission request may finish later in
    // onRequestPermissionsResult, which reads pendingTrackIndex; the rationale dialog also reads
    // permissionRequestCode as its request code.
    this.permissionRequestCode = ringtoneType;
    this.pendingTrackIndex = trackIndex;

    // Check the permissions
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
          .PERMISSION_GRANTED) {
      // No permission has been granted, yet.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show reasoning and request again upon user confirmation.
        this.showConfirmDialog(this.getString(
              R.string.file_save_permission_request),
              new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog,
                                          final int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(
                            Audioplayer_1591451512_c95262887c.this,
                            new String[]{Manifest.permission
                                  .WRITE_EXTERNAL_STORAGE},
                            Audioplayer_1591451512_c95262887c.this.permissionRequestCode);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                      Audioplayer_1591451512_c95262887c.this
                            .permissionRequestCode = -1;
                      Audioplayer_1591451512_c95262887c.this.pendingTrackIndex =
                            -1;
                      break;
                  }
                }
              }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                  Audioplayer_1591451512_c95262887c.this.permissionRequestCode =
                        -1;
                  Audioplayer_1591451512_c95262887c.this.pendingTrackIndex = -1;
                }
              });
      } else {
        // No reasoning needed, request the permission.
        ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              ringtoneType);
      }
    } else {
      // We have the permission to write to the external storage.
      switch (ringtoneType) {
        // Kind codes map to RingtoneManager types here, for example 2 becomes TYPE_NOTIFICATION;
        // any other code sets nothing.
        case 1:
          this.setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setTrackAsRingtone(trackIndex,
                RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          this.setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // The permission was already held, so the request finished synchronously and the pending
      // fields can be cleared at once.
      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * The request code is the ringtone kind code 1, 2 or 3 from setTrackAsSound. Only the first
   * result is checked because a single permission is requested each time. The pending fields are
   * cleared afterwards in every branch, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsRingtone(this.pendingTrackIndex,
                RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsRingtone(this.pendingTrackIndex,
                RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsRingtone(this.pendingTrackIndex,
                RingtoneManager.TYPE_ALARM);
        }
        break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions,
              grantResults);
        break;
      }
    }

    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * A single listener serves both buttons and tells them apart by the which argument; dismissal by
   * back press or an outside tap goes to the separate cancel listener, so the callers clear their
   * pending state in both places.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface
                                       .OnClickListener onClickListener,
                                 final DialogInterface
                                       .OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
          .setPositiveButton(android.R.string.ok, onClickListener)
          .setNegativeButton(android.R.string.cancel, onClickListener)
          .setOnCancelListener(onCancelListener).create().show();
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(
          R.array.activity_000_classes);
  }

  /**
   * Asks the shared static helper, with the "material" argument, whether the parent screen can be
   * reached.
   */
  @Override
  protected boolean isParentReachable() {
    return Audioplayer_1591451512_c95262887c.activityHelper
          .isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Runs a chain of guards, each of which shows a long toast and returns: no mounted external
   * storage, no playlist, an invalid row, a live stream, or a ringtone requested on a device
   * without telephony. Notification and alarm sounds are still allowed without telephony. The
   * actual work is handed to SetRingtoneService along with the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setTrackAsRingtone(final int trackIndex,
                                  final int ringtoneType) {

    if (!Audioplayer_1591451512_c95262887c.isExternalStorageMounted()) {
      Toast.makeText(this, this.getString(
            R.string.unable_to_set_no_external_storage,
            this.getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      return;
    }

    if (this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      return;
    }

    // isValidIndex guards itemAt, so a stale index, including the -1 left behind by a cleared
    // request, ends in the error toast instead of a lookup.
    final AudioItem item = this.playlist.isValidIndex(trackIndex)
          ? this.playlist.itemAt(trackIndex)
          : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      return;
    }

    if (item.source.isLive()) {
      Toast.makeText(this, this.getString(
            R.string.unable_to_set_live_stream,
            this.getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      return;
    }

    if (!this.isTelephonyAvailable() && ringtoneType
          == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
      return;
    }

    // Intent to handle the ringtone creation in a service
    Intent intent = new Intent(Audioplayer_1591451512_c95262887c.this,
          SetRingtoneService.class);
    intent.putExtra("com.ixlerel.dev5820.app775610"
          + ".SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.ixlerel.dev5820.app775610"
          + ".SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.ixlerel.dev5820.app775610"
          + ".SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    this.startService(intent);
  }

  /**
   * A swatch color of -1 means none was found, in which case the accent comes from the toolbar
   * theme's primary color; when no toolbar theme is set either, accentColor keeps its previous
   * value. The accent then tints the transport buttons, title and time texts, while iconTint
   * colors the shuffle and repeat indicators in their inactive state. Each view is null-checked
   * because the controls stub may not have been inflated.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      // Found no swatch; determine the accent color from the theme
      int resId = ThemeUtils.getToolbarTheme(this,
            R.attr.toolbar_theme);
      if (resId != 0) {
        swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, resId));
        this.accentColor = swatchColor;
      }
    } else {
      // Accent color from the swatch
      this.accentColor = swatchColor;
    }

    // iconTint starts out as the accent and is replaced by the theme's secondary color when a
    // toolbar theme is available; the accent is passed along to that lookup.
    this.iconTint = this.accentColor;
    int resId = ThemeUtils.getToolbarTheme(this,
          R.attr.toolbar_theme);
    if (resId != 0) {
      this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, resId),
            this.accentColor);
    }

    ImageView play = (ImageView) this.findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) this.findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.accentColor);
    }

    TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.accentColor);
    }

    ImageView prev = (ImageView) this.findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) this.findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) this.findViewById(
          R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) this.findViewById(
          R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);

    }
    TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.accentColor);
    }
  }

  /**
   * The playlist's current index is moved before the service is checked, so it changes even when
   * nothing plays. The row is looked up through the adapter, and a missing item or an unbound
   * service stops here. Otherwise the service receives the playlist and a play intent carrying
   * TRACK_INDEX through startService, which keeps it running after unbinding; if it is not bound
   * yet, the same intent is used to bind it, and the connection callback refreshes the UI.
   */
  private void playTrackAt(final int trackIndex) {
    // Set current index
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if (item == null || this.audioService == null) {
      return;
    }

    this.audioService.setPlaylist(this.playlist);
    this.audioService.startIndex = 0;
    this.audioService.setAutoStart(false);

    Intent intent = new Intent(this.audioService.getPlayAction(),
          null, this, this.audioService.getClass());

    intent.putExtra("com.ixlerel.dev5820.app775610"
          + ".extra.TRACK_INDEX", trackIndex);

    this.startService(intent);

    // Clearing the cached title view makes the next updateSeekBar call refresh the title from the
    // service's now-playing text.
    this.trackTitleView = null;

    if (!this.serviceBound) {
      this.serviceBinding = true;
      this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
    } else {
      this.updateSeekBar();
    }
  }

  /**
   * SEQUENTIAL and unknown modes reset the shuffle icon and use iconTint; SHUFFLE tints the
   * current icon with the accent color.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
    ImageButton ib = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (ib == null) {
      return;
    }

    switch (mode) {
      case SEQUENTIAL:
        ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        ib.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        ib.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        ib.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * The mode goes to this activity's playlist, which is reshuffled at once, and to the service's
   * playlist. The service's copy is shuffled only when hasSameOrder reports a different order from
   * ours, so a service holding the same object, or a list already in the same order, is not
   * shuffled a second time. The mode name is stored under PLAYLIST_MODE, and a toast appears only
   * for a non-empty message; the menu passes null and stays silent.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode,
                              final String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist pl = this.audioService != null
          ? this.audioService.getPlaylist()
          : null;
    if (pl != null) {
      pl.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Without a playlist of our own there is nothing to compare against, so the service's
        // playlist is always shuffled.
        boolean differentlyOrdered = this.playlist != null
              ? !pl.hasSameOrder(this.playlist)
              : true;
        if (differentlyOrdered) {
          pl.shuffle();
        }
      }
    }

    this.updateShuffleIndicator(mode);

    // Save the shuffle mode in the SharedPreferences
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon in iconTint, ONE_TRACK switches to the repeat-one icon in the
   * accent color, and ALL_TRACKS shows the plain repeat icon in the accent color.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    ImageView ib = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (ib == null) {
      return;
    }

    switch (mode) {
      case OFF:
        ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ib.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        ib.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ib.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        ib.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ib.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Applies the mode to the service first, then to this activity's playlist, updates the
   * indicator, stores the mode name under REPEAT_MODE and shows the message only when it is
   * non-empty.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    if (this.audioService != null) {
      // Set the repeat mode on the audio service
      this.audioService.setRepeatMode(mode);
    }

    if (this.playlist != null) {
      // Set the repeat mode on the current playlist
      this.playlist.repeatMode = mode;
    }

    // Update the repeat indicator
    this.updateRepeatIndicator(mode);

    // Save the repeat mode in the SharedPreferences
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
   * activity-private preferences that saveListPosition uses.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.ixlerel.dev5820"
          + ".app775610.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A missing key yields OFF. A stored string that matches no RepeatMode constant makes valueOf
   * throw IllegalArgumentException. The result is null only when getSharedPreferences returns
   * null.
   */
  private Playlist.RepeatMode loadRepeatModePref() {
    Playlist.RepeatMode result = null;

    SharedPreferences sp = this.getPrefs();
    if (sp != null) {
      String repeatModeCode = sp.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode
            .valueOf(repeatModeCode);
    }

    return result;
  }

  /**
   * Fallback order: stored preference, then this activity's playlist, then the service, then OFF.
   * Because the preference read normally succeeds, the stored value is what decides.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = this.loadRepeatModePref();

    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * A missing key yields SEQUENTIAL, and an unknown stored name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode loadShuffleModePref() {
    Playlist.ShuffleMode result = null;

    SharedPreferences sp = this.getPrefs();
    if (sp != null) {
      String shuffleModeCode = sp.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode
            .valueOf(shuffleModeCode);
    }

    return result;
  }

  /**
   * Same fallback order as getRepeatMode: preference, playlist, service, and finally SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();

    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * A single Toast is created on first use and reused afterwards, so quick repeated taps update
   * one toast rather than stacking new ones; null or empty text shows nothing.
   */
  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      // Reuse a single toast
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {

    // Takes the service instance from the binder, refreshes the seek bar and starts blinking when
    // the service is paused on this playlist. It then reconciles playlists: an empty or missing
    // service playlist gets ours, while a matching one is adopted so that the activity, adapter
    // and service share one object and its current index. Finally it consumes a pending auto-play
    // row or list refresh and redraws the mode indicators.
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      // get service
      Audioplayer_1591451512_c95262887c.this.audioService = (AudioService)
            ((ServiceBinder) service).serviceRef.get();
      Audioplayer_1591451512_c95262887c.this.serviceBound = true;

      // Update the UI based on the current player state
      Audioplayer_1591451512_c95262887c.this.updateSeekBar();

      // blink if we are paused
      if (Audioplayer_1591451512_c95262887c.this.audioService != null
            && Audioplayer_1591451512_c95262887c.this.isPlayingThisPlaylist()) {
        if (Audioplayer_1591451512_c95262887c.this.audioService
              .getState()
              == AudioService.PlayerState.Paused) {
          if (Audioplayer_1591451512_c95262887c.this.blinkTimer != null) {
            Audioplayer_1591451512_c95262887c.this.blinkTimer.start();
          }
        }
      }

      // explicitly set the playlist on the newly-bound service if one of these conditions is true:
      //   1. we have a playlist and the service has none
      //   2. the service playlist matches ours, in which case we take the service one
      if (Audioplayer_1591451512_c95262887c.this.playlist != null
            && Audioplayer_1591451512_c95262887c.this.audioService != null) {
        Playlist pl = Audioplayer_1591451512_c95262887c.this.audioService
              .getPlaylist();
        // An empty playlist counts as none, so the service is given ours with auto-start turned
        // off.
        if (pl == null || pl.size() == 0) {
          Audioplayer_1591451512_c95262887c.this.audioService.setPlaylist(
                Audioplayer_1591451512_c95262887c.this.playlist);

          Audioplayer_1591451512_c95262887c.this.audioService.startIndex = 0;

          Audioplayer_1591451512_c95262887c.this.audioService.setAutoStart(
                false);
        } else if (Audioplayer_1591451512_c95262887c.this.playlist.isSamePlaylist(pl)) {
          // Taking the service's object instead of ours keeps the activity, adapter and service in
          // step with the track the service is on.
          Audioplayer_1591451512_c95262887c.this.playlist = pl;

          Audioplayer_1591451512_c95262887c.this.audioService.startIndex = 0;

          Audioplayer_1591451512_c95262887c.this.audioService.setAutoStart(
                false);

          AudioListAdapter adapter = (AudioListAdapter) Audioplayer_1591451512_c95262887c.this
                .recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(pl);
          }
        }

        // An auto-play row wins over a list refresh and is reset to -1 right away; for example, a
        // launch with AutoPlayTrack 3 plays row 3 on the first bind, not again on a later rebind
        // from onStart.
        if (Audioplayer_1591451512_c95262887c.this.autoPlayTrack >= 0) {
          Audioplayer_1591451512_c95262887c.this.playTrackAt(
                Audioplayer_1591451512_c95262887c.this.autoPlayTrack);
          Audioplayer_1591451512_c95262887c.this.autoPlayTrack = -1;

          Audioplayer_1591451512_c95262887c.this.needsListRefresh = false;
        } else if (Audioplayer_1591451512_c95262887c.this.needsListRefresh) {
          Audioplayer_1591451512_c95262887c.this.playTrackAt(0);

          Audioplayer_1591451512_c95262887c.this.needsListRefresh = false;
        }
      }

      // Update the shuffle and repeat indicators to reflect the modes for this player
      Audioplayer_1591451512_c95262887c.this.updateShuffleIndicator(
            Audioplayer_1591451512_c95262887c.this.getShuffleMode());
      Audioplayer_1591451512_c95262887c.this.updateRepeatIndicator(
            Audioplayer_1591451512_c95262887c.this.getRepeatMode());
    }

    // Only the bound flag is cleared here; the audioService field keeps the reference it was
    // given.
    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      Audioplayer_1591451512_c95262887c.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Points the cache service at audio_cache.dat and merges in this activity's own cache file,
    // which is then deleted, all before the service is exposed to the adapter. The service then
    // becomes the adapter's cache interface, and a CacheSyncTask reconciles cache states with the
    // playlist in the background; the task's activity field is set before execute because
    // doInBackground reads it.
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      // Bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
      Audioplayer_1591451512_c95262887c.this.cacheService =
            (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Audioplayer_1591451512_c95262887c.this.cacheBound = true;

      Audioplayer_1591451512_c95262887c.this.cacheService.setCurrentFile(
            "audio_cache.dat");
      Audioplayer_1591451512_c95262887c.this.cacheService
            .mergeAndDelete("Audioplayer_1591451512_c95262887c_cache.dat");
      Audioplayer_1591451512_c95262887c.this.pendingLoad =
            Audioplayer_1591451512_c95262887c.this.cacheService;
      RecyclerView.Adapter adapter = Audioplayer_1591451512_c95262887c.this.recyclerView.getAdapter();
      if (adapter != null) {
        ((AudioListAdapter) adapter).setCacheApi(Audioplayer_1591451512_c95262887c.this.pendingLoad);
      }
      Audioplayer_1591451512_c95262887c.this.cacheSyncTask =
            Audioplayer_1591451512_c95262887c.this.new CacheSyncTask();
      Audioplayer_1591451512_c95262887c.this.cacheSyncTask.activity =
            Audioplayer_1591451512_c95262887c.this;
      Audioplayer_1591451512_c95262887c.this.cacheSyncTask.execute();
    }

    // Clears the bound flag and the interface later handed to new adapters.
    @Override
    public final void onServiceDisconnected(final ComponentName comp) {
      Audioplayer_1591451512_c95262887c.this.cacheBound = false;
      Audioplayer_1591451512_c95262887c.this.pendingLoad = null;
    }
  };

  /**
   * Item ids carry the row position and group ids the action: 1 to 3 set a ringtone, notification
   * or alarm sound, 4 shares, 6 shows track info, 11 downloads and plays, 12 downloads, 13 cancels
   * a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets and 19 deletes the cached file.
   * Handled groups return true; an id of -1 or an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    int group = item.getGroupId();
    switch (group) {
      case 1:
        // Without write-settings access the user is prompted first; the OK path resumes the
        // request through onActivityResult.
        if (this.ringtoneEnabled) {
          if (this.canWriteSettings()) {
            this.setTrackAsSound(1, index);
          } else {
            this.promptWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        if (this.notificationSoundEnabled) {
          if (this.canWriteSettings()) {
            this.setTrackAsSound(2, index);
          } else {
            this.promptWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        if (this.alarmSoundEnabled) {
          if (this.canWriteSettings()) {
            this.setTrackAsSound(3, index);
          } else {
            this.promptWriteSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        // Shares the row's description as plain text through an ACTION_SEND chooser, or shows an
        // error toast when the row or playlist is missing.
        if (this.shareEnabled) {
          Intent intent = null;

          if (this.playlist != null) {
            AudioItem ai = this.playlist.itemAt(index);
            if (ai != null) {
              String text = this.describeTrack(ai);
              if (text.length() == 0) {
                text = this.getString(R.string.listening_to, AppResources
                      .getTitle(this, this.themeIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            this.startActivity(intent);
          }
        }
        break;
      // Only the item is recorded here; showDialog triggers onPrepareDialog, which starts the
      // actual fetch.
      case 6:
        if (this.playlist != null) {
          AudioItem ae = this.playlist.itemAt(index);
          if (ae != null) {
            this.gettingTrackInfoItem = ae;
            this.showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case 14:
      case 15:
        this.playTrackAt(index);

        getEventName();
        this.getActivityTitleForAnalytics();
        break;
      // Pausing acts only when this row is the current track of the playlist the service is
      // playing; otherwise the entry does nothing.
      case 16:
        if (this.audioService != null && this.playlist != null) {
          boolean matchesCurrent = this.playlist.isSamePlaylist(
                this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(index);
          if (matchesCurrent) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPauseAction(),
                  null, this, this.audioService.getClass());
            this.startService(intent);
          }
        }
        break;
      // When the row is the service's current track, playback seeks to 0; in either case a bound
      // cache service gets a size of 0 recorded for the row's URI. The list is redrawn only when
      // something changed, so a non-current row with the cache unbound changes nothing and is not
      // redrawn.
      case 18:
        boolean update = false;

        if (this.audioService != null && this.playlist != null) {
          boolean matchesCurrent = this.playlist.isSamePlaylist(
                this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(index);
          if (matchesCurrent) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            this.audioService.seekTo(0);

            if (this.cacheService != null) {
              this.cacheService.setItemSize(this.playlist.uriAt(index), 0);
            }
            update = true;
          } else if (this.cacheService != null) {
            this.cacheService.setItemSize(this.playlist.uriAt(index), 0);
            update = true;
          }

          if (update) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Like pause, stop is sent only when the row is the current track of the playlist the
      // service holds.
      case 17:
        if (this.audioService != null && this.playlist != null) {
          boolean matchesCurrent = this.playlist.isSamePlaylist(
                this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(index);
          if (matchesCurrent) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService
                  .getStopAction(), null, this, this.audioService
                  .getClass());
            this.startService(intent);
          }
        }
        break;
      // Only cacheable, non-live items are queued. With the cache service bound the call is
      // direct; otherwise a DOWNLOAD intent with AUTOPLAY false starts the service without binding
      // to it.
      case 12:
        if (this.playlist != null) {
          AudioItem ai = this.playlist.itemAt(index);
          if (ai != null) {
            if (ai.isCacheable() && !ai.source.isLive()) {
              if (this.cacheService != null) {
                this.cacheService.queueDownload(ai.uri);
              } else {
                Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD",
                      null, this.getApplicationContext(),
                      AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", ai.uri);
                intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);

                this.startService(intent);
              }
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; when it is unbound this entry does nothing.
      case 13:
        if (this.playlist != null && this.cacheService != null) {
          AudioItem ai = this.playlist.itemAt(index);
          if (ai != null) {
            this.cacheService.cancelDownload(ai.uri);
          }
        }
        break;
      // Deleting goes through the bound service when available, otherwise through a DELETE intent
      // that starts the cache service.
      case 19:
        if (this.playlist != null) {
          AudioItem ai = this.playlist.itemAt(index);
          if (ai != null) {
            if (this.cacheService != null) {
              this.cacheService.deleteCachedFile(ai.uri);
            } else {
              Intent intent = new Intent(
                    "com.ixlerel.dev5820.app775610.AudioCache.action.DELETE",
                    null, this.getApplicationContext(),
                    AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", ai.uri);

              this.startService(intent);
            }
          }
        }
        break;
      // Builds a play intent for AudioService with the row, player type 0, playlist id, manager
      // prefix, an optional title and a PendingIntent that reloads the playlist JSON, and wraps it
      // in a PendingIntent that the cache service fires once the download completes. Each
      // PendingIntent gets its own IdGenerator request code, because with flags 0 the platform
      // returns an existing matching PendingIntent without replacing its extras.
      case 11:
        if (this.playlist != null) {
          AudioItem ai = this.playlist.itemAt(index);
          if (ai != null && ai.isCacheable() && !ai.source.isLive()) {
            int requestCode = IdGenerator.next();

            Playlist pl = this.playlist;
            String title = ai.title;

            // AudioService play intent
            Intent playIntent = new Intent("com.ixlerel.dev5820.app775610.audio.action.PLAY", null,
                  this, AudioService.class);

            // Start the audio service with the selected track index
            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX", index);

            // Start the audio service with the proper player type
            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);

            if (pl != null) {
              // Start the audio service with the original playlist ID
              playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_ID", pl.id);
            }

            // Start the audio service with the original playlist manager id
            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_MANAGER_PREFIX",
                  Audioplayer_1591451512_c95262887c_PlaylistManager.getPrefix());

            // Pass the title so it can be shown while loading the file
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TITLE", title);
            }

            Intent pendingIntent = Audioplayer_1591451512_c95262887c_PlaylistManager.createLoadIntent(
                  this, "Audioplayer_1591451512_c95262887c_playlist.json"
            );
            playIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), pendingIntent, 0));

            PendingIntent cachedPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

            // A null PendingIntent shows an error and leaves the switch, so no download starts.
            if (cachedPlay == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              break;
            }

            if (this.cacheService != null) {
              // Bound to the AudioCacheService so we can download now
              this.cacheService.download(ai.uri, false, true, cachedPlay);
            } else {
              // Not bound to the AudioCacheService so we start it
              Intent intent = new Intent("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", ai.uri);
              intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", true);
              intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", cachedPlay);

              this.startService(intent);
            }

            getEventName();
            this.getActivityTitleForAnalytics();
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Returns true when no TelephonyManager is available; otherwise a phone type of PHONE_TYPE_NONE,
   * as on a device without a cellular radio, gives false.
   */
  private boolean isTelephonyAvailable() {
    boolean result = true;

    TelephonyManager tm = (TelephonyManager) this.getSystemService(
          Context.TELEPHONY_SERVICE);
    if (tm != null) {
      result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return result;
  }

  /**
   * Compares the external storage state with MEDIA_MOUNTED; a read-only mount reports a different
   * state and counts as not mounted.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment
          .getExternalStorageState());
  }

  /**
   * Inflates the controls stub and wires the buttons, sets up the list, restores the instance
   * state and reads the auto-play extra. Unless the playlist manager is already busy, it then
   * either starts a playlist file load or builds the playlist from resources. Receivers are
   * registered only later, in onStart, so a load's result broadcast is handled after this method
   * returns.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Audioplayer_1591451512_c95262887c_activity_title);

    ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with whatever id its own layout gives it.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The null check avoids a repeat lookup when the field is already set; in a new instance the
    // field starts as null.
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) this.findViewById(
          R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) this.findViewById(
          R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

    // Allows for optimizations if all items are of the same size
    this.recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeIndex == -1) {
      this.themeIndex = AppResources.getThemeColor(this);
    }

    boolean justRotated = false;
    // Restores the dialog contents, title and menu flags; a restored fetch item shows that the
    // activity was recreated during an info fetch.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean(
            "ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
            "GettingTrackInfo");
      if (this.gettingTrackInfoItem != null) {
        justRotated = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString(
            "TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString(
            "TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restoring the status text also puts it back into the title view.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean(
            "StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean(
            "NeedRefreshAction");
      this.playlistIsExpandable = savedInstanceState.getBoolean(
            "PlaylistIsExpandable");
    }

    // Auto play a given track that will be passed to the started service
    Intent intent = this.getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification",
            false);
    }

    this.needsListRefresh = false;

    // Without a loaded playlist, either load the expandable playlist file
    // or build the playlist from the track resources
    if (!Audioplayer_1591451512_c95262887c_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistIsExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1591451512_c95262887c_track_types,
            R.array.Audioplayer_1591451512_c95262887c_track_files);
      if (this.playlistIsExpandable) {
        this.needRefreshAction = true;
        long maxAgeMS = 24L * 60L * 60L * 1000L;
        if (this.showingTrackInfo || justRotated) {
          maxAgeMS = 0L;
        }
        this.loadPlaylistFile(maxAgeMS);
      } else {
        // Non-expandable tracks are built synchronously from four parallel resource arrays, with
        // the stored modes and the class name as playlist id, and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1591451512_c95262887c/playlist_10";
        Playlist.PlaylistBuilder builder2 = builder.fromResources(this,
              R.array.Audioplayer_1591451512_c95262887c_track_files,
              R.array.Audioplayer_1591451512_c95262887c_track_titles,
              R.array.Audioplayer_1591451512_c95262887c_track_descriptions,
              R.array.Audioplayer_1591451512_c95262887c_track_types);
        builder2.source = Playlist.PlaylistSource.AUTOMATIC;
        builder2.shuffleMode = this.getShuffleMode();
        builder2.repeatMode = this.getRepeatMode();
        builder2.id = this.getClass().getName();
        this.playlist = builder2.build();
        this.refreshList();
      }
    } else {
      // The manager is busy. On a fresh start the expandable flags are worked out here, while
      // after recreation they come from the bundle. An expansion in progress shows the spinner,
      // which the PLAYLIST_EXPANDED or ERROR broadcast later stops.
      if (savedInstanceState == null) {
        this.playlistIsExpandable = Playlist.isExpandable(this,
              R.array.Audioplayer_1591451512_c95262887c_track_types,
              R.array.Audioplayer_1591451512_c95262887c_track_files);
        this.needRefreshAction = playlistIsExpandable;
      }
      if (Audioplayer_1591451512_c95262887c_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // Routes the hardware volume keys to the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) this.getSystemService
          (WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }

    // Initial colors come from the theme; onToolbarSwatchReady may override them later with swatch
    // colors.
    this.applyThemeColors(-1);
  }

  /**
   * The view is looked up lazily and cached, so the text is silently dropped when the controls
   * layout is missing.
   */
  private void setCurrentTimeText(final String timeText) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(final String timeText) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (this.totalTimeView != null) {
      this.totalTimeView.setText(timeText);
    }
  }

  /**
   * Acts only when the time view has already been looked up; it leaves the time visible, whatever
   * state the last tick left it in.
   */
  private void stopBlinking() {
    if (this.blinkTimer != null && this.currentTimeView != null) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only when both the service and a playlist exist and isSamePlaylist reports that the
   * service holds this playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null
          ? this.playlist.isSamePlaylist(this.audioService.getPlaylist())
          : false;
  }

  /**
   * The argument works as an "is playing" flag: pause shows only when it is true and the service
   * is on this playlist, play shows otherwise, so exactly one of the two is visible. For example,
   * a service playing another playlist leaves the play button showing.
   */
  private void updatePlayPauseButtons(final boolean animate) {
    final boolean playing = animate && this.isPlayingThisPlaylist();

    // Show or hide the play button
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    // Show or hide the pause button
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The seek bar is looked up again on every call because onStop clears the field. When the
   * service is on this playlist, the bar is enabled with max equal to the track duration, the
   * times and possibly the title are filled in, the progress loop starts if playing and a drag
   * listener is installed. Otherwise everything resets to an idle state with the no_track title
   * and a redrawn list.
   */
  private void updateSeekBar() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar == null) {
      return;
    }

    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack()) {
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is taken from the service only when the view has not been looked up, no status
        // exists, or the status is still the placeholder, so an error message already on screen is
        // left in place.
        if (this.trackTitleView == null || this.statusText == null
              || this.statusText.equals(this.getString(R.string.no_track))) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int position = this.audioService.getPosition();
        String timeText;
        if (position != -1) {
          this.seekBar.setProgress(position);
          timeText = TimeFormatter.format(position);
        } else {
          this.seekBar.setProgress(0);
          timeText = "0:00";
        }
        this.setCurrentTimeText(timeText);

        int duration = this.audioService.getDuration();
        this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.seekBar.setProgress(0);
      }

      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(final SeekBar bar, final int progress,
                                            final boolean fromUser) {
          // The fromUser check ignores progress set by code, such as the updater and position
          // broadcasts, so only a drag seeks the player; a drag while another playlist plays just
          // moves the time text.
          if (fromUser && Audioplayer_1591451512_c95262887c.this.audioService != null) {
            if (Audioplayer_1591451512_c95262887c.this.isPlayingThisPlaylist()) {
              Audioplayer_1591451512_c95262887c.this.audioService.seekTo(progress);
            }
            Audioplayer_1591451512_c95262887c.this.setCurrentTimeText(
                  TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar bar) {
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar bar) {
        }
      });

      this.updatePlayPauseButtons(this.audioService.isPlaying());
      return;
    }

    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    this.updatePlayPauseButtons(false);
    this.setCurrentTimeText("0:00");
    this.setTotalTimeText("0:00");
    this.setTrackTitle(this.getString(R.string.no_track));
    this.stopBlinking();

    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Every broadcast is ignored unless the service is on this playlist, which also covers an
   * unbound service. STATE_CHANGED updates buttons, blinking and times, then redraws the list;
   * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the
   * message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if (!Audioplayer_1591451512_c95262887c.this.isPlayingThisPlaylist()) {
        return;
      }

      if ("com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue = intent.getStringExtra(
              "com.ixlerel.dev5820.app775610.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws NullPointerException when the state extra is missing and
        // IllegalArgumentException when the name is unknown.
        final AudioService.PlayerState state
              = AudioService.PlayerState.valueOf(stateValue);
        switch (state) {
          case Playing:
            Audioplayer_1591451512_c95262887c.this.updateSeekBar();
            Audioplayer_1591451512_c95262887c.this.updatePlayPauseButtons(
                  true);
            Audioplayer_1591451512_c95262887c.this.stopBlinking();
            break;
          case Paused:
            Audioplayer_1591451512_c95262887c.this.updatePlayPauseButtons(
                  false);
            if (Audioplayer_1591451512_c95262887c.this.blinkTimer != null) {
              Audioplayer_1591451512_c95262887c.this.blinkTimer.start();
            }
            break;
          case Stopped:
            if (Audioplayer_1591451512_c95262887c.this.seekBar == null) {
              Audioplayer_1591451512_c95262887c.this.seekBar =
                    (SeekBar) findViewById(R.id.seekbar);
            }

            if (Audioplayer_1591451512_c95262887c.this.seekBar != null) {
              Audioplayer_1591451512_c95262887c.this.seekBar.setProgress(0);
            }

            Audioplayer_1591451512_c95262887c.this.setCurrentTimeText("0:00");
            Audioplayer_1591451512_c95262887c.this.updatePlayPauseButtons(
                  false);
            Audioplayer_1591451512_c95262887c.this.stopBlinking();
            // After a stop, a real title is blanked while the no_track placeholder is kept.
            if (Audioplayer_1591451512_c95262887c.this.statusText != null
                  && !Audioplayer_1591451512_c95262887c.this.statusText
                  .equals(Audioplayer_1591451512_c95262887c.this.getString(
                        R.string.no_track))) {
              Audioplayer_1591451512_c95262887c.this.setTrackTitle("");
            }
            break;
          case Preparing:
            if (Audioplayer_1591451512_c95262887c.this.audioService != null) {
              Audioplayer_1591451512_c95262887c.this.setTrackTitle(
                    Audioplayer_1591451512_c95262887c.this.audioService
                    .getNowPlayingText());
            }
            Audioplayer_1591451512_c95262887c.this.updatePlayPauseButtons(
                  true);
            Audioplayer_1591451512_c95262887c.this.stopBlinking();
            if (Audioplayer_1591451512_c95262887c.this.seekBar != null) {
              Audioplayer_1591451512_c95262887c.this.seekBar.setProgress(0);
            }
            Audioplayer_1591451512_c95262887c.this.setCurrentTimeText("0:00");
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = Audioplayer_1591451512_c95262887c.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audioplayer_1591451512_c95262887c.this.seekBar != null) {
          int position = intent.getIntExtra(
                "com.ixlerel.dev5820.app775610.extra.SEEK_POSITION", 0);
          Audioplayer_1591451512_c95262887c.this.seekBar.setProgress(position);
          Audioplayer_1591451512_c95262887c.this.setCurrentTimeText(
                TimeFormatter.format(position));
        }
      } else if ("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
              action)) {
        String text = intent.getStringExtra(
              "com.ixlerel.dev5820.app775610.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the placeholder. While the service is stopped, new text is blanked if
        // a real title is showing; for example, with statusText "Song A" and a Stopped state, the
        // title becomes "".
        if (text != null && text.length() != 0) {
          if (Audioplayer_1591451512_c95262887c.this.audioService != null) {
            if (Audioplayer_1591451512_c95262887c.this.audioService
                  .getState() == AudioService.PlayerState.Stopped) {
              if (Audioplayer_1591451512_c95262887c.this.statusText != null
                    && !Audioplayer_1591451512_c95262887c.this.statusText.equals(
                    Audioplayer_1591451512_c95262887c.this.getString(
                          R.string.no_track))) {
                text = "";
              }
            }
          }
        } else {
          text = Audioplayer_1591451512_c95262887c.this.getString(
                R.string.no_track);
        }

        Audioplayer_1591451512_c95262887c.this.setTrackTitle(text);
      } else if (!"com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED".equals(action)
            && "com.ixlerel.dev5820.app775610.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra(
              "com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audioplayer_1591451512_c95262887c.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and unregistered
   * in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if (!"com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Turns playlist manager results into UI state. A loaded or expanded playlist replaces the
   * field, keeps the current modes and the service's track position, redraws the list and
   * indicators, and is handed to the service when it was idle or on the same playlist. A missing
   * file triggers an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action)) {
        Playlist pl;

        // The new playlist goes to the service when the service has no playlist
        // or its playlist matches ours
        boolean isPlaylistPlaying = Audioplayer_1591451512_c95262887c.this.audioService != null
              && (Audioplayer_1591451512_c95262887c.this.audioService.getPlaylist() == null
              || Audioplayer_1591451512_c95262887c.this.audioService.getPlaylist().isSamePlaylist(
              Audioplayer_1591451512_c95262887c.this.playlist));

        // The repeat and shuffle modes refer to those that are currently set
        Playlist.RepeatMode repeatMode = Audioplayer_1591451512_c95262887c.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audioplayer_1591451512_c95262887c.this.getShuffleMode();

        pl = Audioplayer_1591451512_c95262887c_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          Audioplayer_1591451512_c95262887c.this.playlist = pl;
          Audioplayer_1591451512_c95262887c.this.playlist.repeatMode = repeatMode;
          Audioplayer_1591451512_c95262887c.this.playlist.shuffleMode = shuffleMode;
          // Besides copying the service's current track and player state into the new playlist,
          // this may already hand the playlist to the service; the explicit setPlaylist below
          // covers the case where the service had no playlist.
          Audioplayer_1591451512_c95262887c.this.preservePlaylistState(Audioplayer_1591451512_c95262887c.this.playlist);
          Audioplayer_1591451512_c95262887c.this.refreshList();

          Audioplayer_1591451512_c95262887c.this.updateShuffleIndicator(Audioplayer_1591451512_c95262887c.this.getShuffleMode());
          Audioplayer_1591451512_c95262887c.this.updateRepeatIndicator(Audioplayer_1591451512_c95262887c.this.getRepeatMode());

          // The freshly loaded playlist, now carrying the current modes and track, is written back
          // through the manager.
          Audioplayer_1591451512_c95262887c.this.savePlaylistFile();

          // Set the loaded and preserved playlist on the service
          if (isPlaylistPlaying) {
            Audioplayer_1591451512_c95262887c.this.audioService.setPlaylist(Audioplayer_1591451512_c95262887c.this.playlist);

            Audioplayer_1591451512_c95262887c.this.audioService.startIndex = 0;
          }

          Audioplayer_1591451512_c95262887c.this.updateSeekBar();

          // blink if we are paused
          if (Audioplayer_1591451512_c95262887c.this.audioService != null
                && Audioplayer_1591451512_c95262887c.this.isPlayingThisPlaylist()) {
            if (Audioplayer_1591451512_c95262887c.this.audioService.getState() == AudioService.PlayerState.Paused) {
              if (Audioplayer_1591451512_c95262887c.this.blinkTimer != null) {
                Audioplayer_1591451512_c95262887c.this.blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)) {
        Audioplayer_1591451512_c95262887c.this.expandPlaylist();
      } else if ("com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action)) {
        Playlist pl;

        // The new playlist goes to the service when the service has no playlist
        // or its playlist matches ours
        boolean isPlaylistPlaying = Audioplayer_1591451512_c95262887c.this.audioService != null
              && (Audioplayer_1591451512_c95262887c.this.audioService.getPlaylist() == null
              || Audioplayer_1591451512_c95262887c.this.audioService.getPlaylist().isSamePlaylist(
              Audioplayer_1591451512_c95262887c.this.playlist));

        // The repeat and shuffle modes refer to those that are currently set
        Playlist.RepeatMode repeatMode = Audioplayer_1591451512_c95262887c.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audioplayer_1591451512_c95262887c.this.getShuffleMode();

        // Same handling as a load, except that the file is not saved here, since the expansion
        // request asked the manager to save after expanding, and the spinner is stopped even when
        // no playlist came back.
        pl = Audioplayer_1591451512_c95262887c_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          Audioplayer_1591451512_c95262887c.this.playlist = pl;
          Audioplayer_1591451512_c95262887c.this.playlist.repeatMode = repeatMode;
          Audioplayer_1591451512_c95262887c.this.playlist.shuffleMode = shuffleMode;
          Audioplayer_1591451512_c95262887c.this.preservePlaylistState(Audioplayer_1591451512_c95262887c.this.playlist);
          Audioplayer_1591451512_c95262887c.this.refreshList();

          Audioplayer_1591451512_c95262887c.this.updateShuffleIndicator(Audioplayer_1591451512_c95262887c.this.getShuffleMode());
          Audioplayer_1591451512_c95262887c.this.updateRepeatIndicator(Audioplayer_1591451512_c95262887c.this.getRepeatMode());

          // Set the expanded and preserved playlist on the service
          if (isPlaylistPlaying) {
            Audioplayer_1591451512_c95262887c.this.audioService.setPlaylist(Audioplayer_1591451512_c95262887c.this.playlist);

            Audioplayer_1591451512_c95262887c.this.audioService.startIndex = 0;
          }
        }

        Audioplayer_1591451512_c95262887c.this.stopRefreshAnimation();
      } else if (!"com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action)
            && "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.ERROR"
            .equals(action)) {
        // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an effect,
        // stopping the spinner.
        String status = intent.getStringExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus ps = PlaylistStatus.valueOf(status);
          switch (ps) {
            case ERROR_EXPANDING:
              Audioplayer_1591451512_c95262887c.this.stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Any cache broadcast redraws the whole list so row download states stay current.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (Audioplayer_1591451512_c95262887c.this.recyclerView != null
            && Audioplayer_1591451512_c95262887c.this.recyclerView.getAdapter() != null) {
        Audioplayer_1591451512_c95262887c.this.recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Reconciles each playlist entry's cache record with the files on disk and with the player's
   * current track, then redraws the list when anything changed. The activity field must be set
   * before execute. The loop checks isCancelled between rows, so cancelling in onStop ends it
   * early, and onPostExecute skips the redraw when cancelled.
   */
  final class CacheSyncTask extends AsyncTask {

    Audioplayer_1591451512_c95262887c activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean modified = false;
      final AudioCacheService cacheService = this.activity.cacheService;
      final Playlist currentPlaylist = this.activity.playlist;

      if (currentPlaylist != null && cacheService != null) {
        // When caching is not allowed, every file counts as missing, so pinned entries are
        // unpinned and downloaded ones drop back to NONE.
        boolean keepFiles = CacheSettings.isCachingAllowed();
        boolean autoDownload = CacheSettings.isAutoDownload();
        boolean isCurrentSongSame, isCurrentPlaylistSame;
        AudioItem selectedItem;

        // With the player bound, the current item is the service's when it plays this playlist;
        // otherwise AudioItem.empty() stands for no current item.
        if (this.activity.audioService != null) {
          isCurrentPlaylistSame = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());

          if (isCurrentPlaylistSame) {
            selectedItem = this.activity.audioService.getCurrentItem();
          } else {
            selectedItem = AudioItem.empty();
          }

          int count = currentPlaylist.size();
          for (int i = 0; i < count && !this.isCancelled(); ++i) {
            AudioItem item = currentPlaylist.itemAt(i);
            if (item != null) {
              String url = item.uri;

              isCurrentSongSame = item.isSameAs(selectedItem);

              if (cacheService.hasItem(url)) {
                CacheItem cacheItem = cacheService.getCacheItem(url);

                // A pinned entry whose file is missing is unpinned. An unpinned DOWNLOADED entry
                // is pinned when its file exists and reset to NONE when it does not; for example,
                // a downloaded entry whose file was deleted becomes NONE and marks the list
                // modified.
                if (cacheItem.pinned) {
                  boolean fileExists = keepFiles
                        && cacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0
                        ? new File(cacheService.getFilePath(
                        url)).exists()
                        : false;
                  if (!fileExists) {
                    cacheService.setItemPinned(url, false);
                    modified = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = keepFiles
                          && cacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          ? new File(cacheService.getFilePath(
                          url)).exists()
                          : false;
                    if (fileExists) {
                      cacheService.setItemPinned(url, true);
                    } else {
                      cacheService.setItemStatus(url, CacheItem
                            .CacheState.NONE);
                    }
                    modified = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, QUEUED entries are queued again; PLAYING or STREAMING
                // marks left on any row that is not the service's current track become STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    cacheService.queueDownload(item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING
                      || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!isCurrentPlaylistSame || !isCurrentSongSame) {
                    cacheService.setItemStatus(url, CacheItem
                          .CacheState.STOPPED);
                    modified = true;
                  }
                }
              }

              // The current row's state is set from the live service: STREAMING or PLAYING while
              // playing, depending on isStreaming, or PAUSED.
              if (isCurrentPlaylistSame && isCurrentSongSame) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    cacheService.setItemStatus(url, CacheItem
                          .CacheState.STREAMING);
                  } else {
                    cacheService.setItemStatus(url, CacheItem
                          .CacheState.PLAYING);
                  }
                  modified = true;
                } else if (this.activity.audioService.isPaused()) {
                  cacheService.setItemStatus(url, CacheItem
                        .CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        } else {
          // Without the player only file reconciliation runs; a pinned entry whose file exists is
          // skipped entirely.
          int count = currentPlaylist.size();
          for (int i = 0; i < count && !this.isCancelled(); ++i) {
            AudioItem item = currentPlaylist.itemAt(i);
            if (item != null) {
              String url = item.uri;

              if (cacheService.hasItem(url)) {
                CacheItem cacheItem = cacheService.getCacheItem(url);

                if (cacheItem.pinned) {
                  boolean fileExists = keepFiles
                        && cacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0
                        ? new File(cacheService.getFilePath(
                        url)).exists()
                        : false;
                  if (fileExists) {
                    continue;
                  } else {
                    cacheService.setItemPinned(url, false);
                    modified = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = keepFiles
                          && cacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          ? new File(cacheService.getFilePath(
                          url)).exists()
                          : false;
                    if (fileExists) {
                      cacheService.setItemPinned(url, true);
                    } else {
                      cacheService.setItemStatus(url, CacheItem
                            .CacheState.NONE);
                    }
                    modified = true;
                  }
                }
              }
            }
          }
        }
      } else if (currentPlaylist != null) {
        AudioCacheService service = this.activity.cacheService;
      }

      return modified;
    }

    @Override
    protected final void onPostExecute(Object data) {
      // doInBackground returns a boxed boolean, so the cast and unboxing here always see a
      // non-null value.
      Boolean modified = (Boolean) data;

      if (!this.isCancelled() && modified && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Binds the player service with a START action and player type 0 unless it is already bound or
   * binding, binds the cache service, registers the four local receivers, and syncs the seek bar.
   * Each receiver field is null after onStop, so each receiver is registered once per start.
   */
  @Override
  public void onStart() {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);
    if (this.serviceBound == false && this.serviceBinding == false) {
      this.serviceBinding = true;

      // Bind to LocalService
      Intent intent = new Intent("com.ixlerel.dev5820.app775610.audio.action.START",
            null, this,
            AudioService.class);

      // Pass the output type so it can initialize the player properly
      intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);

      this.bindService(intent, this.playerConnection, Context
            .BIND_AUTO_CREATE);
    }

    if (!this.cacheBound) {
      // cacheBound records the return value of bindService, so a refused bind stays false and is
      // tried again on the next onStart, and onStop unbinds whenever a bind was accepted.
      this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
            Context.BIND_AUTO_CREATE);
    }

    if (this.cacheReceiver == null) {
      IntentFilter filter = AudioCacheService.newBroadcastFilter();
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
            "com.ixlerel.dev5820.app775610.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app775610.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app775610.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app775610.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app775610.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(
              this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
            "com.ixlerel.dev5820.app775610.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev5820.app775610.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(
              this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
            "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
            "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
            "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
            "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
            "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(
              this.playlistManagerReceiver, filter);
      }
    }

    // Update the seek bar so players are in sync
    this.updateSeekBar();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * DIALOG_TRACK_INFO is filled from the trackInfo fields, and each section's heading, divider and
   * text are hidden together when its value is empty. DIALOG_GETTING_TRACK_INFO starts fetching
   * track details each time the progress dialog is shown.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Nothing is filled before the dialog view exists or while the dialog is flagged as closed.
      if (!this.showingTrackInfo || this.trackInfoView == null) {
        return;
      }

      TextView tv;

      tv = (TextView) this.trackInfoView.findViewById(
            R.id.title_text);
      if (tv != null) {
        tv.setText(this.trackInfoTitle != null && this.trackInfoTitle
              .length() > 0
              ? this.trackInfoTitle
              : this.getString(R.string.track_has_no_title));
      }

      View heading = this.trackInfoView.findViewById(
            R.id.artist_heading);
      View lines = this.trackInfoView.findViewById(
            R.id.artist_line);
      tv = (TextView) this.trackInfoView.findViewById(
            R.id.artist_text);
      if (this.trackInfoArtist != null && this.trackInfoArtist
            .length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (lines != null) {
          lines.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(this.trackInfoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (lines != null) {
          lines.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(
            R.id.album_heading);
      lines = this.trackInfoView.findViewById(
            R.id.album_line);
      tv = (TextView) this.trackInfoView.findViewById(
            R.id.album_text);
      if (this.trackInfoAlbum != null && this.trackInfoAlbum
            .length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (lines != null) {
          lines.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(this.trackInfoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (lines != null) {
          lines.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(
            R.id.year_heading);
      lines = this.trackInfoView.findViewById(
            R.id.year_line);
      tv = (TextView) this.trackInfoView.findViewById(
            R.id.year_text);
      if (this.trackInfoYear != null && this.trackInfoYear
            .length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (lines != null) {
          lines.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(this.trackInfoYear);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (lines != null) {
          lines.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(
            R.id.shoutcast_heading);
      lines = this.trackInfoView.findViewById(
            R.id.shoutcast_line);
      tv = (TextView) this.trackInfoView.findViewById(
            R.id.shoutcast_text);
      if (this.trackInfoShoutcast != null && this.trackInfoShoutcast
            .length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (lines != null) {
          lines.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(this.trackInfoShoutcast);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (lines != null) {
          lines.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      heading = this.trackInfoView.findViewById(
            R.id.description_heading);
      lines = this.trackInfoView.findViewById(
            R.id.description_line);
      tv = (TextView) this.trackInfoView.findViewById(
            R.id.description_text);
      if (this.trackInfoDescription != null && this.trackInfoDescription
            .length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (lines != null) {
          lines.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(this.trackInfoDescription);
          tv.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after the dialog lays out its new text; it is restored
          // only when a description exists.
          final ScrollView scrollView =
              (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Audioplayer_1591451512_c95262887c.this.trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (lines != null) {
          lines.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // A live item fetches stream status unless its URI is the last one that failed, in which
      // case it shows at once with empty status. Assets read their tags from a descriptor opened
      // through the asset manager, and other items are fetched by URI. Without an item the
      // progress dialog is closed; that work is posted to the handler so it runs after this
      // prepare call returns.
      final AudioItem ae = this.gettingTrackInfoItem;
      if (ae != null) {
        if (ae.source.isLive()) {
          if (this.isNewBadHtml(ae.uri)) {
            this.gettingTrackInfoItem = ae;

            TrackInfoTaskListener listener = new TrackInfoTaskListener() {
              @Override
              public void onPreExecute() {
              }

              @Override
              public void onPostExecute(final ShoutcastInfo shoutcastInfo) {
              }

              @Override
              public void onPostExecute(final AssetInfo assetInfo) {
              }

              @Override
              public void onPostExecute(final StreamInfo streamInfo) {
                // A status page that can't be had or read is remembered, so the next request for
                // this stream opens the dialog at once.
                final ShoutcastInfo si = streamInfo != null ? streamInfo.shoutcastInfo : null;
                if (si == null) {
                  Audioplayer_1591451512_c95262887c.this.lastBadHtml = ae.uri;
                }
                Audioplayer_1591451512_c95262887c.this.showTrackInfo(ae, si);
              }
            };

            StreamInfoTask task = new StreamInfoTask(listener);
            this.trackInfoTask = task;
            task.execute(new String[]{ae.uri});
            return;
          }

          // ShoutcastInfo.empty() is recognised by identity in fillTrackInfo, which then leaves
          // the status section blank.
          this.showTrackInfo(ae, ShoutcastInfo.empty());
          return;
        }

        this.gettingTrackInfoItem = ae;

        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
          @Override
          public void onPreExecute() {
          }

          @Override
          public void onPostExecute(final ShoutcastInfo shoutcastInfo) {
          }

          @Override
          public void onPostExecute(final StreamInfo streamInfo) {
          }

          // The task fields are cleared first, so a late cancel of the progress dialog has nothing
          // left to cancel. Artist, album and year come from the tags when present and are blanked
          // otherwise; the UI work is posted to the handler.
          @Override
          public void onPostExecute(final AssetInfo id3) {
            Audioplayer_1591451512_c95262887c.this.trackInfoTask = null;
            Audioplayer_1591451512_c95262887c.this.gettingTrackInfoItem = null;
            if (Audioplayer_1591451512_c95262887c.this.handler != null) {
              Audioplayer_1591451512_c95262887c.this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Audioplayer_1591451512_c95262887c.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                  Audioplayer_1591451512_c95262887c.this.trackInfoTitle = ae.title;
                  if (id3 != null) {
                    Audioplayer_1591451512_c95262887c.this.trackInfoArtist = id3.artist;
                    Audioplayer_1591451512_c95262887c.this.trackInfoAlbum = id3.album;
                    Audioplayer_1591451512_c95262887c.this.trackInfoYear = id3.year;
                  } else {
                    Audioplayer_1591451512_c95262887c.this.trackInfoArtist = "";
                    Audioplayer_1591451512_c95262887c.this.trackInfoAlbum = "";
                    Audioplayer_1591451512_c95262887c.this.trackInfoYear = "";
                  }
                  Audioplayer_1591451512_c95262887c.this.trackInfoShoutcast = "";
                  Audioplayer_1591451512_c95262887c.this.trackInfoDescription = ae.description;
                  Audioplayer_1591451512_c95262887c.this.trackInfoScrollY = 0;

                  Audioplayer_1591451512_c95262887c.this.showingTrackInfo = true;
                  Audioplayer_1591451512_c95262887c.this.showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          }
        };

        if (ae.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          this.trackInfoTask = task;

          try {
            String path = ae.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // A non-empty playlist folder is prefixed to the asset path; for example, folder
            // "audio" and URI "a.mp3" give "audio/a.mp3".
            if (folder != null && !"".equals(folder)) {
              path = folder + "/" + path;
            }

            // openFd throws IOException for an asset that is missing or cannot be opened as a
            // descriptor; the catch then clears the fetch state, closes the progress dialog and
            // shows an error toast.
            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
          } catch (IOException ioe) {
            ioe.printStackTrace();
            this.trackInfoTask = null;
            this.gettingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Audioplayer_1591451512_c95262887c.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                  Toast.makeText(Audioplayer_1591451512_c95262887c.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
              });
            }
          }
          return;
        }

        // Remaining non-asset items are fetched by URI with the same listener, which acts only on
        // its AssetInfo callback.
        ItemInfoTask task = new ItemInfoTask(listener);
        this.trackInfoTask = task;
        task.execute(new String[]{ae.uri});
      } else {
        if (this.handler != null) {
          this.handler.post(new Runnable() {
            @Override
            public void run() {
              Audioplayer_1591451512_c95262887c.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll position and player state so restoreListPosition can return to them later.
    this.saveListPosition();
    this.retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it, cancels the
   * cache sync, unbinds both services and unregisters all receivers. The cached seek bar and title
   * views are dropped so the next updateSeekBar looks them up again, which also ends the progress
   * loop. Blinking and the refresh spinner stop.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Save the playlist to file
    if (this.playlistIsExpandable && !Audioplayer_1591451512_c95262887c_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylistFile();
    }

    // Stop tracking the cache
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbind from the service
    if (this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheService = null;
    }

    if (this.cacheReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    // Unregister the BroadcastReceivers
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }

    this.stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDestroy() {
    // A pending info fetch is cancelled so its callbacks do not touch a destroyed activity.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackInfoItem = null;

    this.audioService = null;

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (this.gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise no
    // key is written and onCreate restores 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
        this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The info dialog's view is inflated once and kept in trackInfoView so onPrepareDialog can fill
   * it; OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the
   * fetch and removes the dialog, so the next showDialog builds it again and restarts the fetch.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        final LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                Audioplayer_1591451512_c95262887c.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                Audioplayer_1591451512_c95262887c.this.showingTrackInfo = false;
              }
            }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                if (Audioplayer_1591451512_c95262887c.this.trackInfoTask != null) {
                  Audioplayer_1591451512_c95262887c.this.trackInfoTask.cancel(true);
                  Audioplayer_1591451512_c95262887c.this.trackInfoTask = null;
                  Audioplayer_1591451512_c95262887c.this.gettingTrackInfoItem = null;
                  Audioplayer_1591451512_c95262887c.this
                    .removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Seeds the manager with an empty playlist carrying this screen's name, id and current modes,
   * passes the four track resource arrays and the file name, and asks for a save afterwards. The
   * spinner runs until the PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist() {
    // Get an intent for the process of expanding the playlist
    Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.action.EXPAND",
          null, this.getApplicationContext(), Audioplayer_1591451512_c95262887c_PlaylistManager.class);

    // Set the pending playlist for the playlist manager to add tracks to it
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audioplayer_1591451512_c95262887c/playlist_10";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.id = this.getClass().getName();
    Audioplayer_1591451512_c95262887c_PlaylistManager.setCurrentPlaylist(builder.build());

    // Specify where to find the track resources that need to be expanded
    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audioplayer_1591451512_c95262887c_track_files);
    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audioplayer_1591451512_c95262887c_track_titles);
    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audioplayer_1591451512_c95262887c_track_descriptions);
    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audioplayer_1591451512_c95262887c_track_types);
    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME",
          "Audioplayer_1591451512_c95262887c_playlist.json");

    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    this.startService(intent);

    // Start the refresh animation while expanding and stop it on broadcast
    this.startRefreshAnimation();
  }

  /**
   * Asks the manager to load the playlist JSON, passing maxAgeMS as MAX_AGE_MILLISECS; the reply
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFile(long maxAgeMS) {
    Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.action.LOAD",
          null, this, Audioplayer_1591451512_c95262887c_PlaylistManager
          .class);
    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME",
        "Audioplayer_1591451512_c95262887c_playlist.json");
    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
    this.startService(intent);
  }

  /**
   * The playlist to save is handed over through setCurrentPlaylist, not in the intent, before the
   * service is started.
   */
  private void savePlaylistFile() {
    // Get an intent for the process of saving the playlist
    Intent intent = new Intent("com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.action.SAVE",
          null, this, Audioplayer_1591451512_c95262887c_PlaylistManager
          .class);
    intent.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME",
        "Audioplayer_1591451512_c95262887c_playlist.json");

    // Set the pending playlist for the playlist manager to save
    Audioplayer_1591451512_c95262887c_PlaylistManager.setCurrentPlaylist(
          this.playlist);

    this.startService(intent);
  }

  /**
   * Carries the service's position into a newly loaded playlist. If the service holds this exact
   * object, only the player state is copied. If it holds a different playlist, the method returns
   * without touching the service. For the same playlist in another object, the index of the
   * service's current item is looked up in the new playlist, first with indexOf and then by URI,
   * and applied when valid. The service then receives the new playlist.
   */
  private void preservePlaylistState(final Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist current = this.audioService.getPlaylist();
      if (current != null) {
        Playlist.checkConsistency();
        if (!current.isSameObject(this.playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Keep the track the service is on as the current track
          int index = current.currentIndex();
          if (index == -1 || !AudioItem.isSame(current.itemAt(index),
                this.audioService.getCurrentItem())) {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so saveListPosition can store its name.
        newPlaylist.playerState = this.audioService.getState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Creates the adapter on first use, passing the row layout and cache interface, and later only
   * swaps its playlist; the saved scroll position is then restored. A pending auto-play row or
   * list refresh starts playback only when the service is stopped, or paused on a different
   * playlist, since the test reads as stopped OR (paused AND not matching). For example, a service
   * playing another playlist matches neither, so nothing plays, but the auto-play row is still
   * cleared.
   */
  private void refreshList() {
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      // Specify an adapter
      this.recyclerView.setAdapter(
            new AudioListAdapter(this, this, this,
            this.playlist, R
                  .layout.audio_list_row_audioplayer_1591451512_c95262887c));
      ((AudioListAdapter) this.recyclerView.getAdapter()).setCacheApi(this.pendingLoad);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    this.restoreListPosition();

    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped()
              || this.audioService.isPaused() && !matches) {
          this.playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else if (this.needsListRefresh) {
        boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped()
              || this.audioService.isPaused() && !matches) {
          this.playTrackAt(0);
        }
      } else {
        // With neither request pending, needsListRefresh is left as it is.
        return;
      }

      this.needsListRefresh = false;
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is, and also the playlist's player state
   * name and current index when a playlist exists.
   */
  private void saveListPosition() {
    if (this.layoutManager == null) {
      return;
    }

    int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == RecyclerView.NO_POSITION) {
      index = 0;
    }

    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);

        // Save the player state
        if (this.playlist != null) {
          // playlist.playerState must be non-null here, since name() is called on it.
          editor.putString("playerState",
                this.playlist.playerState.name());
          editor.putInt("currentTrack", this.playlist.currentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * Scrolls back to the saved row, with 0 as the default when nothing was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * For expandable playlists the manager's stored status decides: EXPANDED starts the expansion
   * again, SAVED reloads the file with a 24-hour maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (this.playlistIsExpandable) {
      AdManager.onActivityRestart();

      PlaylistStatus ps = Audioplayer_1591451512_c95262887c_PlaylistManager.readStatus(this);
      if (ps == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (ps == PlaylistStatus.SAVED) {
        this.loadPlaylistFile(24L * 60L * 60L * 1000L);
      }
    }
  }

  /**
   * Builds the menu that onContextItemSelected handles, using the row position as item id and the
   * action code as group id. The ringtone entry needs telephony, and cache entries appear only for
   * cacheable, non-live items: cancel while downloading or queued, delete once cached, else
   * download-and-play and download. Play is always added; pause, stop and reset only for the
   * playlist's current row.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (this.playlist != null) {
      if (playlist.isValidIndex(position)) {
        // Track title and info
        AudioItem item = this.playlist.itemAt(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);

          menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if (this.ringtoneEnabled && this.isTelephonyAvailable()) {
          menu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
        }

        // Notification sound
        if (this.notificationSoundEnabled) {
          menu.add(2,
                position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        // Alarm sound
        if (this.alarmSoundEnabled) {
          menu.add(3, position,
                0,
                R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (this.shareEnabled) {
          menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }

        // Cache and playback entries, handled in onContextItemSelected
        if (item != null && item.isCacheable() && !item.source.isLive()) {
          CacheItem cached = this.cacheService != null && this.cacheService.hasItem(item.uri)
                ? this.cacheService.getCacheItem(item.uri) : null;
          if (cached != null && (cached.state == CacheItem.CacheState.DOWNLOADING
                || cached.state == CacheItem.CacheState.QUEUED)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          } else if (this.cacheService != null && this.cacheService.isCached(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
          } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
          }
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (this.playlist.isCurrentIndex(position)) {
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater mi = this.getMenuInflater();

    mi.inflate(R.menu.audio_list_options_menu, menu);

    // Keeps the share item pinned as a toolbar action, or removes it entirely.
    if (this.shareActionEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept, and remembered for the spinner, only when the playlist can be
    // refreshed; a spinner requested before the menu existed starts now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, false);
  }

  /**
   * Checks the shuffle and repeat radio entries that match the current modes; repeat falls back to
   * the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sm = item.getSubMenu();
      if (sm != null) {
        item = sm.findItem(this.getShuffleMode() == Playlist
                .ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sm = item.getSubMenu();
      if (sm != null) {
        Playlist.RepeatMode mode = this.getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = sm.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shows a progress view in place of the refresh item. startProgressWhenReady becomes true only
   * when the item does not exist yet, so onCreateOptionsMenu can start the spinner later.
   */
  private void startRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
    }

    this.startProgressWhenReady = refreshMenuItem == null;
  }

  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }

    this.startProgressWhenReady = false;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean processed = false;
    // Items left unprocessed go on to the superclass; the repeat entries count as handled only
    // when a playlist exists.
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        processed = false;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
              Toast.LENGTH_LONG).show();
        processed = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the playlist is rebuilt by expansion.
        this.saveListPosition();

        this.expandPlaylist();

        getEventName();
        this.getActivityTitleForAnalytics();

        processed = true;
        break;
      // Prefers the service's track: the listening_to text for a now-playing title T and a URI U
      // gives that text, a space, then U. Without a service track, the playlist's current item is
      // described; empty text falls back to listening_to with the app title.
      case R.id.share:
        String text = "";

        if (this.audioService != null && this.audioService.hasTrack()) {
          String title = this.audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(this
              .getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, title);
          }

          AudioItem ai = this.audioService.getCurrentItem();
          if (ai != null && ai.hasUri()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += ai.uri;
          }
        } else if (playlist != null
            && playlist.currentIndex() != -1) {
          text = this.describeTrack(this.playlist.currentItem());
        }

        if (text.length() == 0) {
          text = this.getString(R.string.listening_to, AppResources
              .getTitle(this, this.themeIndex));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        this.startActivity(sendIntent);

        processed = true;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(),
              null, this, this.audioService.getClass());
          this.startService(intent);
        }

        processed = true;
        break;
      default:
        break;
    }

    return processed || super.onOptionsItemSelected(item);
  }

  /**
   * Play hands the playlist to the service and starts the current row, or row 0 without a
   * playlist. Previous and next go to the service when it plays this playlist; otherwise they move
   * the playlist index locally and redraw the list. The shuffle indicator toggles the mode, and
   * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(final View v) {
    if (v == null) {
      return;
    }

    int viewId = v.getId();

    if (viewId == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);

        this.audioService.startIndex = 0;

        Intent intent = new Intent(this.audioService.getPlayAction(),
              null, this, this.audioService.getClass());

        // Start the audio service with the selected track index
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.TRACK_INDEX",
              this.playlist != null ? this.playlist.currentIndex() : 0);

        // Start the audio service with the proper player type
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.PLAYER_TYPE", 0);

        // Start the audio service
        this.startService(intent);

        getEventName();
        this.getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(),
              null, this, this.audioService.getClass());
        this.startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(),
              null, this, this.audioService.getClass());
        this.startService(intent);
      }
    } else if (viewId == R.id.prev) {
      if (this.isPlayingThisPlaylist()) {
        Intent intent = new Intent(this.audioService.getPreviousAction(),
              null, this, this.audioService.getClass());
        this.startService(intent);
      } else if (this.playlist != null) {
        this.playlist.previous();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (this.isPlayingThisPlaylist()) {
        Intent intent = new Intent(this.audioService.getNextAction(),
              null, this, this.audioService.getClass());
        this.startService(intent);
      } else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      Playlist.ShuffleMode mode = this.getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              this.getString(R.string.audio_shuffle_is_on));
      } else {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              this.getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = this.getRepeatMode();
      switch (mode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF,
                this.getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * A title gets its known details in parentheses; for example, title T with artist A and year Y
   * but no album gives "T (A, Y)". A URI, when present, follows after a space; without a title the
   * URI alone is used. The result is always wrapped in the listening_to string, even when the text
   * is empty.
   */
  private String describeTrack(final AudioItem selectedItem) {
    String text = "";

    if (selectedItem != null) {
      String title = selectedItem.title;
      if (title != null && title.length() > 0) {
        String artist = selectedItem.artist;
        String album = selectedItem.album;
        String year = selectedItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Append the details in parentheses when there are any
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";

          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details += ", " + album;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasAlbum) {
            details += album;
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }

          title = details + ")";
        }

        if (selectedItem.hasUri()) {
          text = (title.length() > 0 ? title + " " : title) + selectedItem.uri;
        } else {
          text = title;
        }
      } else {
        String url = selectedItem.uri;
        if (url != null && url.length() > 0) {
          text = selectedItem.uri;
        }
      }
    }

    return this.getString(R.string.listening_to, text);
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as RecyclerView's NO_POSITION value of -1, are ignored.
    if (position < 0) {
      return;
    }

    this.playTrackAt(position);

    getEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * statusText is recorded even when the view is missing, so the title can be reapplied after
   * recreation and compared against the placeholder.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  private void fillTrackInfo(final AudioItem item, final ShoutcastInfo si) {
    String shoutcast;
    // The empty status object is compared by identity. A non-empty stream name is added to the
    // title after a blank line, and the status section lists online or offline (online != 0),
    // current and total listeners, the peak, the maximum and the bitrate, one per line.
    if (si != null && si != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");

      this.trackInfoTitle = si.getName().length() > 0
          ? item.title + lineSeparator + lineSeparator + si.getName()
          : item.title;

      shoutcast = this.getString(si.online != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)
          + lineSeparator
          + this.getString(
              R.string.metadata_current_listeners,
              Integer.valueOf(si.currentListeners),
              Integer.valueOf(si.totalListeners))
          + lineSeparator
          + this.getString(
              R.string.metadata_peak_listeners,
              Integer.valueOf(si.peakListeners))
          + lineSeparator
          + this.getString(
              R.string.metadata_max_listeners,
              Integer.valueOf(si.maxListeners))
          + lineSeparator
          + this.getString(R.string.metadata_bitrate, Integer.valueOf(si.bitrate));
    } else {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * The fetch fields are cleared immediately, since this can be called from a task callback, while
   * the dialog work is posted to the handler: close the progress dialog, fill the fields, reset
   * the scroll and show the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
    this.trackInfoTask = null;
    this.gettingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(
          new Runnable() {
            @Override
            public final void run() {
              Audioplayer_1591451512_c95262887c.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
              Audioplayer_1591451512_c95262887c.this.fillTrackInfo(item, si);
              Audioplayer_1591451512_c95262887c.this.trackInfoScrollY = 0;

              Audioplayer_1591451512_c95262887c.this.showingTrackInfo = true;
              Audioplayer_1591451512_c95262887c.this.showDialog(DIALOG_TRACK_INFO);

              Audioplayer_1591451512_c95262887c.this.isNewBadHtml(item.uri);
            }
          });
    }
  }

  /**
   * A null URL returns false, so a live item without a URI shows empty status without any fetch.
   */
  private boolean isNewBadHtml(final String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  static {
    // Runs once when the class loads and sets the static fields shared by every instance.
    Audioplayer_1591451512_c95262887c.initialized = true;
    Audioplayer_1591451512_c95262887c.activityHelper = new AndromoActivity.ActivityHelper();
  }

}
