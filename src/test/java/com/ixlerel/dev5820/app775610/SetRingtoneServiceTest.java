/*
 * Runs SetRingtoneService directly on one intent at a time and reads back the local broadcast it
 * sends, checking that asset and remote tracks become the default ringtone, notification and alarm
 * sounds, and that a live track or an unreachable file gives an error message. A receiver
 * registered before each test collects the broadcasts into results, set pops the first one, and
 * the HTTP server, when a test starts it, is closed afterwards.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/** Setting tracks as sounds, started as the players' setSound starts the service. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's action and extra names; the receiver strips it so results
     * hold short names such as RINGTONE_SET.
     */
    private static final String X = "com.ixlerel.dev5820.app775610.SetRingtoneService.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private LocalServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addAction(X + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                // An ERROR broadcast carrying the message Unable to copy Tone is recorded as ERROR
                // Unable to copy Tone; a broadcast with no message is recorded by its action
                // alone.
                results.add(intent.getAction().substring(X.length()) + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /** Runs the service for one track and type; returns its broadcast. */
    private String set(String uri, AudioItem.TrackType source, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(X + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", source))
                .putExtra(X + "AUDIO_FOLDER", "Audioplayer_1591447005_db2ee24344").putExtra(X + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the service's work is done when it returns;
        // idling the main looper then delivers the local broadcast to the receiver.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the one broadcast this call produced; if the service sent none, remove(0) throws
        // and the test fails.
        return results.remove(0);
    }

    @Test
    public void setsAssetAndRemoteTracksAsRingtoneNotificationAndAlarm() throws Exception {
        // Three known bytes, so the notification and alarm sounds copied from the server can be
        // told apart by length.
        Files.write(new File(folder.getRoot(), "news.ogg").toPath(), new byte[] {1, 2, 3});
        server = LocalServer.start(folder.getRoot());
        assertEquals("RINGTONE_SET", set("morning_bell.ogg", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_RINGTONE));
        assertEquals("RINGTONE_SET", set(server.url("/news.ogg"), AudioItem.TrackType.FILE, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("RINGTONE_SET", set(server.url("/news.ogg"), AudioItem.TrackType.FILE, RingtoneManager.TYPE_ALARM));
        // The ringtone comes from a bundled asset and is only checked to be longer than 100 bytes,
        // while the two remote copies must be exactly the 3 bytes served.
        assertTrue(isDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE) > 100);
        assertEquals(3, isDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(3, isDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    /** The length of the default sound of {@code type}, after checking that it is that kind of sound. */
    private int isDefault(int type, String kind) throws Exception {
        // The default URI of the type must point at a media row whose flag column, such as
        // IS_ALARM, is 1; the sound's bytes are then read through the same URI.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {kind}, null, null, null)) {
            assertTrue(cursor.moveToFirst() && cursor.getInt(0) == 1);
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void refusesALiveStreamAndReportsAnUnreachableFile() {
        assertEquals("ERROR A live stream can't be set as a sound",
                set("http://127.0.0.1:9/live", AudioItem.TrackType.LIVE, RingtoneManager.TYPE_RINGTONE));
        // Tone is the title set gives every AudioItem, so it appears in the error message.
        assertEquals("ERROR Unable to copy Tone",
                set("http://127.0.0.1:9/gone.ogg", AudioItem.TrackType.FILE, RingtoneManager.TYPE_RINGTONE));
    }
}
