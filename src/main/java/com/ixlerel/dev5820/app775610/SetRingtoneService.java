/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from the intent, then picks the shared folder for that type. It
 * inserts a media-store row flagged for that type and copies the bytes into the new entry. Only
 * then does it set the system default, so a request that ends in an ERROR broadcast leaves the
 * current default as it was.
 */
package com.ixlerel.dev5820.app775610;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies the asset, cached or remote
 * file to the shared Ringtones, Notifications or Alarms folder, registers the copy with the media store
 * as that kind of sound and makes it the default for its type. Broadcasts RINGTONE_SET, or ERROR
 * with a message; a live stream is refused.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev5820.app775610.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type extra is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item.source.isLive()) {
            broadcastError(getString(R.string.ringtone_error_live_stream));
            return;
        }
        // Alarm and notification types get their own folders; any other value, ringtone included,
        // falls back to Ringtones.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's file name, e.g. a uri ending in /tones/bell.mp3 gives
        // bell.mp3, and that name's extension gives the MIME type (mp3 maps to audio/mpeg).
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Just one of the three flags is true, the one matching the chosen type, and IS_MUSIC
        // marks the copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Declared outside the try so the catch can remove a row that was inserted before the copy
        // failed.
        Uri uri = null;
        String cached = AudioService.cachedCopy(item);
        // Sources are tried in order: a bundled asset under the folder, then the player's cached
        // copy, then the network address; try-with-resources closes whichever is opened.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream()) {
            // Since Android 10 the media store makes the shared file; before, the app writes it.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                // Creates the public folder when it is missing, so the FileOutputStream below can
                // create the file in it.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The row is registered before any bytes are written; from Android 10 on, the returned
            // uri is also where the bytes go.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                broadcastError(getString(R.string.ringtone_error_registering, item.title));
                return;
            }
            try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB blocks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // Removing the row drops the half-written entry, so no incomplete sound stays
            // registered.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            broadcastError(getString(R.string.ringtone_error_copying, item.title));
            return;
        }
        // Reached only after a complete copy, so the new default points at a finished file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        AudioService.broadcast(this, new Intent(BROADCAST_RINGTONE_SET));
    }

    private void broadcastError(String message) {
        AudioService.broadcast(this, new Intent(BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, message));
    }
}
