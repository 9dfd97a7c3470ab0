/*
 * Keeps the cache entries in an access-ordered LinkedHashMap behind the object's lock, with
 * setters that create missing entries. obtain adds an entry and calls trim, which walks from the
 * least recently used end, removing unpinned entries and deleting their files until the size fits
 * maxSize; merge trims the same way after copying another map's entries. save and load round-trip
 * the entries as a JSON array in the app's private files, keeping their order so a reload restores
 * recency. Status changes go to statusListener and file deletions to deleteListener, both called
 * while the lock is held.
 */
package com.landavia.mp3.nolemot;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by source URL. Iteration runs from the least to the most recently
 * used entry; past maxSize the least recently used unpinned entry is dropped with its file.
 */
public class AudioCacheMap {
    /**
     * Told after trim removes an entry whose file existed; deleted is File.delete's result, so
     * false means the file stayed.
     */
    public interface CacheListener {
        void onFileDeleted(String fileName, String filePath, boolean deleted);
    }

    static final AudioCacheMap DEFAULT_INSTANCE = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Package fields, read under the lock by trim and setStatus; either may be null.
     */
    CacheListener deleteListener;
    AudioCacheApi.CacheStatusListener statusListener;
    /**
     * The size trim aims for; pinned entries can keep the map above it.
     */
    private final int maxSize;
    // accessOrder true: each get moves the entry to the end.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, CacheListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey, unlike get, does not move the entry to the recent end.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Cached means pinned with a path; whether the file still exists is the caller's check.
     */
    public synchronized boolean isCached(String key) {
        // get counts as an access, so even this check makes the entry the most recent.
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.path.length() > 0;
    }

    /**
     * The entry itself, or an empty one for a key the map does not track.
     */
    public synchronized CacheItem getItem(String key) {
        // Unknown keys are not added here, unlike with the setters.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The setters add an entry for a key the map does not track yet.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        // obtain may create the entry and trim others. The listener hears only real changes, so
        // setting DOWNLOADED twice reports once.
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    public synchronized void setProgressAndStatus(String key, int percent, CacheItem.Status status) {
        // Both calls re-enter the lock already held, so no other thread sees the new progress
        // without the new status.
        setProgress(key, percent);
        setStatus(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * The last segment of the entry's path, "" without one.
     */
    public synchronized String getFileName(String key) {
        String path = getItem(key).path;
        // Without a slash, lastIndexOf gives -1 and the whole path is returned: "/x/Music/a.mp3"
        // gives "a.mp3", and "a.mp3" gives "a.mp3".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The folder downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A path in the download folder named from the URL. When a file of that name exists, a number
     * is put before the extension: "a.mp3" becomes "a-1.mp3", then "a-2.mp3".
     */
    public String createFilePath(String url) {
        // Only the URL is passed, with no content disposition or MIME type.
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" gets no extension here, so its next free
        // name is ".mp3-1".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        File file = new File(dir, name);
        for (int i = 1; file.exists(); ++i) {
            file = new File(dir, base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The copy is taken under other's lock alone and merged under this lock alone, so the
            // two locks are never held together. The CacheItem objects themselves are shared, not
            // copied.
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Existing entries win. An added one goes to the most recent end, since a put of a
                // new key appends.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // A null keep means any unpinned entry, a merged one included, may be dropped.
            trim(null);
        }
    }

    /**
     * Callers hold the lock; a new entry is appended at the most recent end.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Passing key stops trim from dropping the entry just made: with maxSize 2 and A and B
            // pinned, adding C leaves all three.
            trim(key);
        }
        return item;
    }

    /**
     * Drops least recently used unpinned entries, other than keep, until the map fits maxSize. A
     * dropped entry's file is deleted and the deletion reported to deleteListener.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Ends when the size fits or every entry has been passed. For example, with maxSize 2, A
        // unpinned and B pinned, adding C removes A and stops at size 2.
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (entry.getValue().pinned || entry.getKey().equals(keep)) {
                continue;
            }
            // Removed through the iterator so the walk can go on. An empty path or a missing file
            // skips both the deletion and the listener.
            it.remove();
            File file = new File(entry.getValue().path);
            if (entry.getValue().path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to the app's file of the given name.
     */
    public void save(Context context, String fileName) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // Only the JSON build holds the lock; the file is written after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject()
                            .put("url", entry.getKey())
                            .put("path", item.path)
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("pinned", item.pinned));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Replaces the whole file, and the stream is closed even when the write fails.
        OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName));
        try {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException; one that can't be
     * parsed throws IOException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // A missing file has length 0, so the FileInputStream constructor is what throws
        // FileNotFoundException.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // The loaded map has no listeners and is not trimmed, so it can hold more than the default
        // size until the next new entry or merge.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray entries = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); ++i) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                // An unknown status name throws IllegalArgumentException and a missing field
                // throws JSONException; both become IOException below.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.pinned = entry.getBoolean("pinned");
                // Entries go in in file order, so the least recently used entry, saved first, is
                // first again.
                map.items.put(entry.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }
}
