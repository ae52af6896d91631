package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps URLs to their cache entries and knows the directory the files are downloaded into.
 * All methods are synchronized: the screens' sync tasks call it from a worker thread. When more
 * entries than the capacity are held, the oldest is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {

    /**
     * Told when a dropped entry's downloaded file was deleted, or could not be.
     */
    public interface DeleteListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * Stands for "no usable map".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The listeners are volatile and are read into a local before use, so the null check and the
     * call see the same listener.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    private final int capacity;
    /**
     * The map keeps insertion order, so the first entry is the oldest. Putting a key again
     * (readFrom, mergeFrom) keeps its old place, and reads do not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * @return A copy of the URL's entry, or CacheItem.empty() when there is none.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A copy is returned so that callers cannot change the entry outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * Sets the state; the status listener is told only when the state really changes.
     */
    synchronized void setStatus(String url, CacheItem.CacheState status) {
        CacheItem item = obtain(url);
        if (item.state != status) {
            item.state = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                // The listener runs while this map's lock is held.
                listener.onStatusChanged(url, status);
            }
        }
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    synchronized void setFlags(String url, int flagsToSet) {
        // Flags are only OR-ed in. Nothing in this class clears them.
        obtain(url).flags |= flagsToSet;
    }

    synchronized void setFlagsAndStatus(String url, int flagsToSet, CacheItem.CacheState status) {
        setFlags(url, flagsToSet);
        setStatus(url, status);
    }

    synchronized void setPosition(String url, int positionMs) {
        obtain(url).position = positionMs;
    }

    /**
     * @return The absolute download directory.
     */
    String getDirectory() {
        // External storage may be unavailable, and then the files directory is used. The result
        // can change between calls, so entries store only a file name and full paths are rebuilt
        // each time.
        Context context = MivorioApplication.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * @return A new file name for the URL's download, made from the URL's last segment and
     * used by no file in the directory and no other entry.
     */
    synchronized String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            name = "download";
        }
        // A dot at index 0 does not count as an extension, so ".mp3" is taken whole and becomes
        // ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        String fileName = name;
        // Names are tried in turn: if "song.mp3" is taken, then "song-1.mp3", then "song-2.mp3".
        // The check covers both files on disk and entries whose file may not exist yet.
        for (int i = 1; isTaken(directory, fileName); i++) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    private boolean isTaken(File directory, String fileName) {
        if (new File(directory, fileName).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    synchronized void setPath(String url, String fileName) {
        obtain(url).fileName = fileName;
    }

    /**
     * @return The full path of the URL's file, or "" when it has none.
     */
    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // An empty file name means the entry has no file.
        if (item == null || item.fileName.length() <= 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * @return The URL's file name in the download directory, or "" when it has none.
     */
    synchronized String getLocalName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    /**
     * Copies every entry of the other map into this one; the other map's entry wins.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this lock is taken, so the two locks
        // are never held together and merging in both directions cannot deadlock.
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
            // Trimming can drop entries that were just merged in and delete their files.
            trim();
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copies;
    }

    /**
     * Writes the index: the entry count, then per entry the URL, state name, downloaded,
     * file name, position and flags.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        // The stream is flushed but not closed, because closing it would close the caller's
        // stream.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // writeUTF fails with an IOException for a string whose encoding is longer than 65535
        // bytes.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.fileName);
            data.writeInt(item.position);
            data.writeInt(item.flags);
        }
        data.flush();
    }

    /**
     * Adds the entries of an index written by writeTo.
     */
    synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // A negative count reads nothing. A count larger than the entries present ends in an
        // EOFException, and the entries read before it stay in the map.
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String url = data.readUTF();
            String state = data.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException, so callers handle a single
                // exception type.
                throw new IOException("Unknown cache state " + state, e);
            }
            item.downloaded = data.readBoolean();
            item.fileName = data.readUTF();
            item.position = data.readInt();
            item.flags = data.readInt();
            items.put(url, item);
        }
        // A file with more entries than the capacity keeps only its last entries. The earlier ones
        // are dropped and their downloaded files deleted.
        trim();
    }

    /**
     * @return The URL's entry, added when there is none yet.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // With a full map, adding an entry drops the oldest one. With capacity 0 the new entry
            // itself is dropped, and the item returned is detached.
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries over the capacity, deleting their downloaded files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            // Entries are removed through the iterator, because removing them through the map
            // during the loop would break iteration.
            iterator.remove();
            CacheItem item = entry.getValue();
            if (item.downloaded && item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                // A file that was already gone counts as deleted.
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }
}
