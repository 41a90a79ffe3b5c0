/*
 * Keeps per-URI download state in an access-ordered LinkedHashMap bounded by maxItems. Setters
 * create entries on demand, while getters fall back to defaults for unknown keys. save and load
 * persist the whole map in one fixed field order. Status listeners are called outside the map's
 * lock. The static cache directory is shared by all maps and must be set by init before createPath
 * or getDirectory return a usable path.
 */
package com.valvoria.neffex;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URI, at most maxItems of them: adding one more drops the least recently used
 * item and deletes its cached file, which deleteListener hears of. Status changes are reported to
 * statusListener. Methods are synchronized because the loader, saver and updater services use maps
 * on their worker threads.
 */
public class AudioCacheMap {
    /**
     * With maxItems 0 each entry is removed again during its own put, so setters change a detached
     * CacheItem and this map stays empty.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);
    /** The directory cached files go to, inside the app's own files; AudioCacheService.onCreate calls init. */
    private static String directory = "";

    public interface DeleteListener {
        void onDelete(String item, String path, boolean isDeleted);
    }

    public DeleteListener deleteListener;
    public AudioCache.StatusListener statusListener;
    private final int maxItems;
    /**
     * Access order (third argument true) makes get and put move an entry to the end, so the eldest
     * entry is the least recently used one. For example, with maxItems 3 the put of a fourth
     * distinct key makes the size 4, and the entry touched longest ago is dropped and its cached
     * file deleted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxItems)
                return false;
            CacheItem item = eldest.getValue();
            if (item.cached && item.path.length() > 0) {
                boolean deleted = new File(item.path).delete();
                if (deleteListener != null)
                    deleteListener.onDelete(eldest.getKey(), item.path, deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Creates an empty entry on first use so every setter works for a new key; that put may evict
     * another entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes in every item of the other map; an item this map also has is replaced. */
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under its lock, which is released before this lock is taken,
        // so the two locks are never held together. The CacheItem objects are shared rather than
        // copied, so later changes through either map show in both.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void setItemInt(String key, int bytes) {
        item(key).bytes = bytes;
    }

    /**
     * The byte count and the status are set under two separate lock holds, so another thread can
     * see the new bytes before the new status.
     */
    public void setItemIntStatus(String key, int bytes, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).bytes = bytes;
        }
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is read once into a local, so clearing it on another thread between the
        // check and the call cannot cause a null dereference.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Unknown keys report READY without creating an entry.
     */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.READY;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /** A file in the cache directory, named after the URI's file with the URI's hash in front so two URIs never share it. */
    public String createPath(String key) {
        // Example: a URI whose hashCode is 255 and whose guessed file name is track.mp3 gives
        // ff_track.mp3.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(directory, name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The name of the item's cached file, or "" when it has no path. */
    public synchronized String getFileName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * Writes the items, least recently used first, to the app's private file fileName. The whole
     * write holds this map's lock, so the saver and the updater never interleave writes of one map.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            // The count goes first so load knows how many records follow. Each record is written
            // as key, status name, cached flag, path and byte count, and load reads them in that
            // same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.path);
                out.writeInt(item.bytes);
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map that save wrote to the app's private file fileName. */
    public static AudioCacheMap load(Context context, String fileName, int maxItems) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        try {
            // Records are put in file order, which rebuilds the saved recency order. If maxItems
            // is smaller than the saved count, the earliest records are evicted as they are read,
            // and their cached files are deleted.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.path = in.readUTF();
                item.bytes = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
