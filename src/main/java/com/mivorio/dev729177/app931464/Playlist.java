package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of AudioItems with a cursor (the current index), shuffle and repeat modes, an
 * id and header metadata. One instance is shared by a screen, its playlist manager and the
 * AudioService. Made by PlaylistBuilder, saved and loaded by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC: the tracks play one after another (player, radio); MANUAL: each sound plays when
     * it is tapped (soundboards).
     */
    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /**
     * Why the cursor moves on: the user asked (MANUAL) or the current track ended (AUTOMATIC).
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Logical identity, e.g. "Audio496286/playlist_7". */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** Asset sub-folder of the items' file names; null or "" = from the assets root. */
    public String audioFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /** Play order in SHUFFLE mode: the item indices, each once. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /** The player's state while this playlist is the service's; rows show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means nothing is current. The index is not checked against items, so it may be out of
     * range, and getCurrentItem then gives null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at the index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 when no item is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check is made here. step() treats an index missing from the play order as "no
     * current track".
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Index of this very item, -1 if it is not in the list.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, not equals: two items with equal fields are still different
            // rows.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item with this uri, -1 if there is none.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats null as equal to null, so indexOfUri(null) finds an item
            // with no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The uri of row i (the cache key), or null when i is out of range.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves the cursor one step back in play order; from the first track it wraps to the last
     * unless repeat is OFF. With no current track it goes to the first.
     */
    public void previous() {
        step(-1);
    }

    /**
     * Moves the cursor one step on in play order. When a track ends under ONE_TRACK the cursor
     * stays, so the track plays again; from the last track it wraps to the first unless repeat is
     * OFF. With no current track it goes to the first.
     *
     * @return false when there is nothing more to play (end of the list, repeat OFF)
     */
    public boolean next(AdvanceMode mode) {
        // Only a track that ends by itself repeats. A user skip under ONE_TRACK still moves on,
        // and with no valid current index the call falls through to step.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    private boolean step(int delta) {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // This is the position in the play order, not the item index. The two differ in SHUFFLE
        // mode.
        int position = order.indexOf(currentIndex);
        // When the current index is not in the order (-1 or out of range), play starts at the
        // order's first entry, which in SHUFFLE mode is the shuffled first.
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        position += delta;
        if (position < 0 || position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Both ONE_TRACK and ALL_TRACKS wrap here. With 5 tracks, position -1 becomes (-1+5)%5
            // = 4, and position 5 becomes 0.
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the count is compared: the order is rebuilt when items have been added or
            // removed.
            if (shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A fresh list 0..n-1 is built on each call. In SEQUENTIAL mode shuffleOrder is left
        // untouched.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Makes a new random play order of all items. The current track, if any, comes first, so the
     * rest of the round plays every other track once.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current index is left out here and put in front below, so each index appears
            // exactly once. Example: with 4 items and current 2, the result is 2 followed by 0, 1
            // and 3 in random order.
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no valid current index, all items are shuffled and none is placed first.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // Assigns a new list instead of editing the old one, so a holder of the previous list
        // still sees the old order.
        shuffleOrder = order;
    }

    /**
     * Same logical playlist: same id (the content may differ, e.g. before and after expansion).
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very instance: a copy with the same id and tracks is another list.
     */
    public boolean isEqualTo(Playlist other) {
        return other == this;
    }

    /**
     * Called before a new playlist is merged into the service's; nothing needs preparing.
     */
    static void prepare() {
    }

    /**
     * True when the arrays hold an expandable entry: such a list is loaded, expanded and saved by
     * the screen's playlist manager instead of being built at once.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so extra entries in the longer one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An expandable entry with an empty file does not count.
            if (trackType(types[i]) == AudioItem.TrackType.EXPANDABLE && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.TrackType trackType(String name) {
        // Surrounding spaces are trimmed, then the name must match a TrackType constant exactly.
        // Any other name throws IllegalArgumentException.
        return AudioItem.TrackType.valueOf(name.trim());
    }

    /**
     * Builds a Playlist: on the main thread from a screen's resource arrays (fromResources), or
     * on a playlist manager's worker thread with the expandable entries read from their URLs
     * (addTracks), which cancel() stops.
     */
    public static class PlaylistBuilder {

        /** M3U: the #EXTINF line before a track gives its length and title. */
        private static final Pattern EXTINF = Pattern.compile("#EXTINF:\\s*(-?\\d+)[^,]*,?(.*)");
        /** PLS: FileN=, TitleN= and LengthN= lines. */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)\\s*=(.*)");

        public String playlistId;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        /** Set by the screens; nothing in the app reads the owner or the source back. */
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because these flags are written on the worker thread and read from the main
         * thread, and cancelled is written from the main thread.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The running download, kept here so that cancel() on another thread can reach it.
         */
        private volatile Future<List<String>> download;

        /**
         * The context is not kept.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * One item per entry of the four parallel arrays, as they are (no expansion).
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The loop runs over files, so the other three arrays must be at least as long.
            // EXPANDABLE entries stay single items here.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(trackType(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * One item per entry; an expandable entry is replaced by the tracks of the playlist file
         * at its URL. Runs on a worker thread (network) and stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // Cancellation is checked before each entry. Items added so far stay in the list, but
            // build() then returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = trackType(types[i]);
                if (type == AudioItem.TrackType.EXPANDABLE) {
                    expand(files[i], titles[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                }
            }
            return this;
        }

        private void expand(String url, String entryTitle, String description) {
            try {
                // A malformed URL throws MalformedURLException, an IOException, so it is caught
                // below and marks the build failed.
                URL base = new URL(url);
                // The download runs on a thread of its own: a cancel drops it at once, and it ends
                // by itself within its timeouts.
                FutureTask<List<String>> task = new FutureTask<>(() -> download(base));
                // Published before the cancelled check. A cancel() after this line finds the task
                // and cancels it, and one before it is caught by the check.
                download = task;
                if (cancelled) {
                    return;
                }
                // task.get() blocks this worker until the download ends, or until cancel() makes
                // it throw CancellationException.
                new Thread(task, "PlaylistBuilder download").start();
                readTracks(base, task.get(), entryTitle, description);
            } catch (CancellationException e) {
                // Dropped by cancel(), which has set cancelled.
            } catch (IOException | ExecutionException | InterruptedException e) {
                // Errors after a cancel are expected and are not counted as failures.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }

        private static List<String> download(URL url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try {
                // 15 s for connecting and 15 s for each read. A stalled server ends as an
                // IOException.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Any status other than 200 fails the whole build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Trimmed, so the exact "[playlist]" match and the "#" prefix check ignore
                        // surrounding spaces.
                        lines.add(line.trim());
                    }
                }
                return lines;
            } finally {
                c.disconnect();
            }
        }

        /**
         * Reads a PLS file (a "[playlist]" section of FileN=, TitleN=, LengthN= lines) or an M3U
         * file (one address a line, "#EXTINF:length,title" before it). Addresses may be relative
         * to the playlist file's. A length of -1 marks a live stream, anything else a file.
         */
        private void readTracks(URL base, List<String> lines, String entryTitle, String description) throws IOException {
            // Only these two exact spellings select PLS. Any other file is parsed as M3U.
            if (lines.contains("[playlist]") || lines.contains("[Playlist]")) {
                // The TreeMap keeps entries in ascending N, so File2 follows File1 whatever order
                // the lines come in.
                Map<Integer, String[]> entries = new TreeMap<>();
                for (String line : lines) {
                    Matcher m = PLS_LINE.matcher(line);
                    if (m.matches()) {
                        int n = Integer.parseInt(m.group(2));
                        if (!entries.containsKey(n)) {
                            entries.put(n, new String[3]);
                        }
                        String key = m.group(1).toLowerCase();
                        // Slot 0 is the file, 1 the title and 2 the length, and a repeated key
                        // keeps its last value. Example: "File1=a.mp3" sets entries[1][0] =
                        // "a.mp3".
                        entries.get(n)["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = m.group(3).trim();
                    }
                }
                for (String[] entry : entries.values()) {
                    // An entry with a title or length but no FileN line is dropped.
                    if (entry[0] != null) {
                        addTrack(base, entry[0], entry[1], entry[2], entryTitle, description);
                    }
                }
            } else {
                String trackTitle = null;
                String length = null;
                for (String line : lines) {
                    Matcher m = EXTINF.matcher(line);
                    if (m.matches()) {
                        length = m.group(1);
                        trackTitle = m.group(2).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        addTrack(base, line, trackTitle, length, entryTitle, description);
                        // An #EXTINF line applies only to the next address line, so its title and
                        // length are reset here.
                        trackTitle = null;
                        length = null;
                    }
                }
            }
        }

        private void addTrack(URL base, String file, String trackTitle, String length, String entryTitle, String description)
                throws IOException {
            // Only the exact string "-1" marks a live stream. A missing length or any other value
            // makes a plain audio URL.
            AudioItem.TrackType type = "-1".equals(length) ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.AUDIO_URL;
            // Falls back to the expandable entry's own title when the playlist file gives none.
            String title = TextUtils.isEmpty(trackTitle) ? entryTitle : trackTitle;
            // Relative addresses resolve against the playlist's URL: ".../dir/list.m3u" with
            // "b.mp3" gives ".../dir/b.mp3". Absolute addresses stay as they are.
            items.add(new AudioItem(type, new URL(base, file).toString(), title, description));
        }

        /**
         * The playlist, or null when an expandable entry could not be read or the build was
         * cancelled.
         */
        public Playlist build() {
            // Set even when null is returned, so isRunning() turns false either way.
            finished = true;
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied, but the AudioItem objects are shared with the builder.
            playlist.items.addAll(items);
            // A new playlist has current index -1, so no track is placed first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Called from the main thread while addTracks runs: stops it, also in the middle of a
         * download.
         */
        public void cancel() {
            cancelled = true;
            Future<List<String>> task = download;
            if (task != null) {
                // cancel(false) does not interrupt the download thread, which runs on until its
                // timeouts. It only makes get() in expand return at once.
                task.cancel(false);
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created, not started yet. */
        public boolean isPending() {
            return !started && !finished;
        }

        /** Adding tracks or building. */
        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's private storage, with the time of saving,
     * and reads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FAILED, DONE, CANCELLED }

        /** Written from the main thread to cancel a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, epoch ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            // Once CANCELLED, setState no longer changes the state.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it cannot
         * be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                    String line;
                    // Cancellation is checked between lines. A cancelled load returns without
                    // parsing, leaving json unset and the state CANCELLED.
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without "timestamp" throws JSONException, which is reported as an
                // IOException below.
                timestamp = json.getLong("timestamp");
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // Parse errors are wrapped as IOException, so callers handle a single exception
                // type.
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // Reads the json kept by a completed load().
            try {
                Playlist p = new Playlist();
                // The null fallback keeps a missing field null rather than "".
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.audioFolder = json.optString("audioFolder", null);
                // An unknown mode name throws IllegalArgumentException, which is caught below as a
                // bad playlist.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("type")),
                            o.optString("uri", null), o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // Neither the shuffle order nor the current index is saved, so every read makes a
                // new order with no track first.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                    p.shuffle();
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist: " + e.getMessage(), e);
            }
        }

        /**
         * Writes the playlist and the current time to the file.
         */
        public void save(Context context, String filename) throws IOException {
            // save never checks for cancel. Once started, it runs to the end.
            setState(LoaderState.RUNNING);
            try {
                long now = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", now);
                // putOpt skips null values, so load's null fallback gives null back again.
                o.putOpt("id", playlist.id);
                o.putOpt("title", playlist.title);
                o.putOpt("description", playlist.description);
                o.putOpt("imageUrl", playlist.imageUrl);
                o.putOpt("author", playlist.author);
                o.putOpt("link", playlist.link);
                o.putOpt("audioFolder", playlist.audioFolder);
                // Enums are stored by name(). Renaming a constant makes files saved earlier
                // unreadable.
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("type", item.type.name());
                    entry.putOpt("uri", item.uri);
                    entry.putOpt("title", item.title);
                    entry.putOpt("description", item.description);
                    entry.putOpt("artist", item.artist);
                    entry.putOpt("album", item.album);
                    entry.putOpt("year", item.year);
                    array.put(entry);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(o.toString());
                }
                // The same value as the saved "timestamp", set only after the write succeeded.
                timestamp = now;
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The load or save ended in an error. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Created, not started yet. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
