package com.ixlerel.dev5820.app775610;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.ixlerel.dev5820.app775610.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's items by key (a track's URI). It holds at most its capacity: adding one
 * more evicts the least recently used item, deletes that item's file and reports it to the
 * {@link EvictionListener}. The map is loaded from and saved to a file in the app's files dir.
 * All methods are synchronized, since the savers and loaders use a map on their worker threads.
 */
public class AudioCacheMap {
    /** A map that stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of each evicted item that had a file: its key, its path and whether it was deleted. */
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    AudioCacheApi.StatusListener statusListener;
    EvictionListener evictionListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                }
                return size() > capacity;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        if (item.fileName != null && new File(item.fileName).exists()) {
            boolean deleted = new File(item.fileName).delete();
            if (evictionListener != null) {
                evictionListener.onEvicted(key, item.fileName, deleted);
            }
        }
    }

    /** The key's item, made and added when missing. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The key's item, or an empty one when the key has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Sets the key's state and reports it to the status listener when it changed. */
    public void setStatus(String key, CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.state != status);
            item.state = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    /** True when the key's downloaded file is kept in the cache. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void updateItem(String key, int length, CacheState state) {
        setSize(key, length);
        setStatus(key, state);
    }

    public synchronized void setLocalSource(String key, boolean localSource) {
        obtain(key).localSource = localSource;
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = path;
    }

    /** The full path of the key's file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    /** The name of the key's file without its folder, or "" when it has none. */
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /** The folder of the downloaded files: the app's cache folder on the external storage. */
    public String getCacheDir() {
        File appDir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName());
        return new File(appDir, "cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the key's file: the name taken from the URI, after the key's
     * hash so that files of the same name from different places stay apart.
     */
    public String makeFilePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    /** Puts the other map's items into this one, replacing the items of the same key. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Adds the items saved in the app's file {@code filename}, stopping early when {@code task} is
     * cancelled. A missing file throws {@link java.io.FileNotFoundException}.
     */
    public synchronized void load(Context context, String filename, Cancellable task) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                String path = in.readUTF();
                item.fileName = path.isEmpty() ? null : path;
                item.state = CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.size = in.readInt();
                item.localSource = in.readBoolean();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the items to the app's file {@code filename}; when {@code task} is cancelled before
     * all are written, the file is left as it was.
     */
    public synchronized void save(Context context, String filename, Cancellable task) throws IOException {
        File file = context.getFileStreamPath(filename);
        File part = new File(file.getPath() + ".part");
        DataOutputStream out = new DataOutputStream(new java.io.FileOutputStream(part));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.size);
                out.writeBoolean(item.localSource);
            }
        } finally {
            out.close();
        }
        if (task.isCancelled() || !part.renameTo(file)) {
            part.delete();
            if (!task.isCancelled()) {
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
