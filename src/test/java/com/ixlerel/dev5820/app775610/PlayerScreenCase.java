package com.ixlerel.dev5820.app775610;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

/**
 * What the player screen tests share: the system's part ({@link ServiceHost}), the stand-in server
 * of the remote tracks, opening a screen from its launcher entry, and reading and tapping the
 * screen as a user does.
 */
abstract class PlayerScreenCase<T extends Activity> {

    protected final ServiceHost host = new ServiceHost();
    protected ActivityController<T> controller;
    protected T player;
    private LocalServer server;

    /**
     * Starts the stand-in server, lets the app bind its services, each track last 10 s, and opens
     * {@code type} by tapping its entry in the launcher; waits until the feed's episodes are listed.
     */
    protected void open(Class<T> type) throws Exception {
        server = LocalServer.start(new File("stubs/localserver/www"), 8000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        host.bind(AudioService.class, "com.ixlerel.dev5820.app775610.audio.action.START");
        host.bind(AudioCacheService.class);
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView entries = launcher.findViewById(R.id.launcher_list);
        entries.measure(0, 0);
        entries.layout(0, 0, 720, 1280);
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(type.getName());
        entries.findViewHolderForAdapterPosition(entry).itemView.performClick();
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
        player = controller.get();
        host.runUntil(() -> rows().contains("Episode 2: Coffee Time"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The screen's track list, laid out. */
    protected RecyclerView list() {
        RecyclerView list = player.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        return list;
    }

    /** The titles the rows show. */
    protected List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Delivers what the screen started, then lets {@code ms} pass. */
    protected void idle(long ms) throws Exception {
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.deliver();
    }

    protected AudioService service() {
        return host.service(AudioService.class);
    }

    /** The cache state that row {@code position} shows. */
    protected String cacheState(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.row_cache_state)).getText().toString();
    }

    protected String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Opens row {@code position}'s context menu and taps the entry titled {@code titleRes}. */
    protected void rowMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(player.getString(titleRes))) {
                player.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + player.getString(titleRes));
    }
}
