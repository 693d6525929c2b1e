package com.ixlerel.dev5820.app775610;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks in list order, the current track, and the repeat and shuffle
 * modes that advance and previous follow. Shuffling builds a separate play order, so rows and
 * menus keep addressing items by their list position. Built by {@link PlaylistBuilder}, saved
 * and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

    /** What happens at the end of a track and of the list. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The play order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist comes from. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: a user's next, or the end of a track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The owner, the screen's class name; the identity kept through expansion. */
    public String id;
    /** The key, {@code "<folder>/playlist_<n>"}. */
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String category;
    /** The list's own type, address and file name, kept through expansion. */
    public String type;
    public String url;
    public String filename;
    public PlaylistSource source;
    /** The assets' folder, the part of the name before its last slash. */
    public String folder;
    /** The list's version, carried through expansion. */
    public String version;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the list was last expanded (epoch ms): the saved file's header, kept by save. */
    long timestamp;

    private final List<AudioItem> items;
    /** The shuffled play order, list positions; null until shuffled. */
    private List<Integer> order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when at least one entry of the track arrays is a feed, i.e. the list must be expanded
     * by the playlist manager. Reads only the resources.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.FEED
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs before a screen compares its list with the service's. Playlists hold no shared state
     * that could disagree, so there is nothing to bring in line; it may be called any number of
     * times.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at list position {@code index}, or null when out of range. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at {@code index}, its cache key; null when out of range. */
    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    /** The current list position, -1 for none. */
    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** True when {@code index} is the current track, the one that the player acts on. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The list position of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The list position of the first item with this uri, -1 when absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list, by owner and name; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id) && TextUtils.equals(name, other.name);
    }

    /** True when {@code other} is this very instance, whose play order is therefore this one. */
    public boolean hasSameOrder(Playlist other) {
        return this == other;
    }

    /** True when {@code other} is this very instance. */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** Builds a new random play order; the list order that itemAt gives stays. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /** The list position of the {@code step}-th track of the play order. */
    private int positionAt(int step) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return step;
        }
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order.get(step);
    }

    /** Where the current track stands in the play order, -1 for none. */
    private int currentStep() {
        for (int step = 0; currentIndex >= 0 && step < items.size(); step++) {
            if (positionAt(step) == currentIndex) {
                return step;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. ONE_TRACK repeats the track only at its end, not
     * on a user's next; after the last track ALL_TRACKS starts over and the others leave no
     * current track.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (!(repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED
                && currentIndex >= 0)) {
            int step = currentStep() + 1;
            if (step >= items.size()) {
                currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? positionAt(0) : -1;
            } else {
                currentIndex = positionAt(step);
            }
        }
    }

    /** Moves to the previous track of the play order; ALL_TRACKS goes from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int step = currentStep() - 1;
        if (step < 0) {
            step = repeatMode == RepeatMode.ALL_TRACKS && currentIndex >= 0 ? items.size() - 1 : 0;
        }
        currentIndex = positionAt(step);
    }

    /**
     * Builds a playlist: on the main thread from a screen's resource arrays ({@link #fromResources},
     * no network), or on the manager's worker thread by expanding the tracks ({@link #addTracks}),
     * where each feed is fetched and its entries take its place. {@link #cancel} may be called
     * from another thread while addTracks runs.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String category;
        public String type;
        public String url;
        public String filename;
        public PlaylistSource source;
        /** The assets' folder; when null, the list takes the part of the name before its last slash. */
        public String folder;
        public String version;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel resource arrays as they are, feeds unexpanded. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromToken(entry(types, i))));
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            return i < values.length ? values[i] : null;
        }

        /**
         * Adds the tracks of the four parallel arrays, fetching each feed (RSS 2.0) and adding an
         * item for each entry's enclosure. A failure leaves the builder failed, and build gives null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoadState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(entry(types, i));
                    if (type == AudioItem.TrackType.FEED) {
                        addFeed(fetch(files[i]), files[i]);
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                setState(PlaylistLoader.LoadState.DONE);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        /** The body at {@code address}; stops early, with what it has, once cancelled. */
        private byte[] fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + " answered " + connection.getResponseCode());
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toByteArray();
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Adds an item for each RSS entry with an enclosure (a remote file with the entry's title
         * and description); the channel gives the list's title, description, artwork, category.
         */
        private void addFeed(byte[] body, String address) throws IOException {
            if (isCancelled()) {
                return;
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new ByteArrayInputStream(body), null);
                boolean channel = false;
                boolean inItem = false;
                boolean inImage = false;
                String text = null;
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = null;
                        channel |= "channel".equals(tag);
                        inImage |= "image".equals(tag);
                        if ("item".equals(tag)) {
                            inItem = true;
                            item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                        } else if ("enclosure".equals(tag) && inItem) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && !inItem && artwork == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            inItem = false;
                            if (item.uri != null) {
                                items.add(item);
                            }
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        } else if (inItem && "title".equals(tag)) {
                            item.title = text;
                        } else if (inItem && "description".equals(tag)) {
                            item.description = text;
                        } else if (inImage && "url".equals(tag)) {
                            artwork = text;
                        } else if (!inItem && !inImage && "title".equals(tag)) {
                            title = text;
                        } else if (!inItem && "description".equals(tag)) {
                            description = text;
                        } else if (!inItem && "category".equals(tag)) {
                            category = text;
                        }
                        text = null;
                    }
                }
                if (!channel) {
                    throw new IOException("Not an RSS feed: " + address);
                }
            } catch (XmlPullParserException e) {
                throw new IOException("Not XML: " + address, e);
            }
        }

        /** The playlist, or null when adding the tracks failed or was cancelled. */
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.type = type;
            playlist.url = url;
            playlist.filename = filename;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.folder = folder != null ? folder : folderOf(name);
            playlist.version = version;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        private synchronized void setState(PlaylistLoader.LoadState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        /** Stops addTracks at its next check; safe from any thread. */
        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /** Made, and its work not begun. */
        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        /** Adding tracks now. */
        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    private static String folderOf(String name) {
        int slash = name != null ? name.lastIndexOf('/') : -1;
        return slash > 0 ? name.substring(0, slash) : null;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files dir: a header with the time of
     * the last expansion (read by {@link #open}, for the staleness check) and the list (read by
     * {@link #readPlaylist}). Saving keeps that time, so age is measured from the expansion.
     */
    public static class PlaylistLoader {

        /** The loader's progress; CANCELLED may be set from another thread. */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** The header's time of the last expansion, epoch ms; set by open. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject file;

        /** A loader that reads. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves {@code playlist}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens {@code filename} and reads its header. Throws FileNotFoundException when there is
         * no such file, and IOException when it is damaged.
         */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            setState(LoadState.RUNNING);
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = file.getJSONObject("header").getLong("timestamp");
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** The list of the opened file. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (file == null) {
                throw new IOException("No playlist file open");
            }
            try {
                JSONObject list = file.getJSONObject("playlist");
                JSONArray tracks = list.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.fromToken(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = list.optString("id", null);
                p.name = list.optString("name", null);
                p.title = list.optString("title", null);
                p.author = list.optString("author", null);
                p.description = list.optString("description", null);
                p.artwork = list.optString("artwork", null);
                p.category = list.optString("category", null);
                p.type = list.optString("type", null);
                p.url = list.optString("url", null);
                p.filename = list.optString("filename", null);
                p.source = list.has("source") ? PlaylistSource.valueOf(list.getString("source")) : null;
                p.folder = list.optString("folder", folderOf(p.name));
                p.version = list.optString("version", null);
                p.repeatMode = RepeatMode.valueOf(list.optString("repeatMode", RepeatMode.OFF.name()));
                p.shuffleMode = ShuffleMode.valueOf(list.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.timestamp = timestamp;
                setState(LoadState.DONE);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("Damaged playlist", e);
            }
        }

        /** Writes the playlist to {@code filename}, keeping its time of the last expansion. */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.source.token)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONObject list = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("category", playlist.category)
                        .put("type", playlist.type).put("url", playlist.url).put("filename", playlist.filename)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("folder", playlist.folder).put("version", playlist.version)
                        .put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null)
                        .put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null)
                        .put("tracks", tracks);
                JSONObject json = new JSONObject()
                        .put("header", new JSONObject().put("timestamp", playlist.timestamp))
                        .put("playlist", list);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoadState.DONE);
            } catch (JSONException | IOException e) {
                setState(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void setState(LoadState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Made, and its work not begun. */
        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /** Reading or writing now. */
        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
