package com.cyranex.forouhar.amardig;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The tracks of the activity with their play order, modes and current track.
 * List indexes are positions in items; the play order is shuffledItems in SHUFFLE mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is the user's next; AUTOMATIC is the end of a track. */
    public enum Advance { MANUAL, AUTOMATIC }

    /** Name of the saved playlist file of the activity, in the app's files folder. */
    static final String SAVED_PLAYLIST_FILENAME = "Audio524209_playlist.json";

    public String name;
    public String category;
    public long expansionTime;
    public String folder;
    public String sourceType;
    public String playlistId;
    public String title;
    public String description;
    public String itemsFilename;
    public String keywords;
    public String prefsMapping;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<AudioItem> shuffledItems;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * The playlist read by file.load.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist != null ? file.playlist : new Playlist();
        name = p.name;
        category = p.category;
        expansionTime = p.expansionTime;
        folder = p.folder;
        sourceType = p.sourceType;
        playlistId = p.playlistId;
        title = p.title;
        description = p.description;
        itemsFilename = p.itemsFilename;
        keywords = p.keywords;
        prefsMapping = p.prefsMapping;
        items = new ArrayList<>(p.items);
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        currentIndex = isValidIndex(p.currentIndex) ? p.currentIndex : -1;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int listIndex) {
        return listIndex >= 0 && listIndex < size();
    }

    /** The item at listIndex, null when the index is invalid. */
    public AudioItem getItem(int listIndex) {
        return isValidIndex(listIndex) ? items.get(listIndex) : null;
    }

    public String getItemUri(int listIndex) {
        AudioItem item = getItem(listIndex);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int listIndex) {
        currentIndex = listIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int listIndex) {
        return isValidIndex(listIndex) && listIndex == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /** shuffledItems becomes a new shuffled copy of items. */
    public void shuffle() {
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    /**
     * The current track moves back one in play order; from the first it wraps to the last.
     * Returns whether there is a current track.
     */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int pos = playPosition();
        setPlayPosition(pos <= 0 ? n - 1 : pos - 1);
        return true;
    }

    /**
     * The current track moves on in play order. MANUAL wraps after the last; AUTOMATIC follows
     * repeatMode: OFF gives false after the last, ONE_TRACK stays, ALL_TRACKS wraps.
     * Returns whether there is a track to play now.
     */
    public boolean advance(Advance how) {
        int n = size();
        if (n == 0) {
            return false;
        }
        int pos = playPosition();
        if (pos < 0) {
            setPlayPosition(0);
            return true;
        }
        if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (pos + 1 < n) {
            setPlayPosition(pos + 1);
            return true;
        }
        if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
            return false;
        }
        setPlayPosition(0);
        return true;
    }

    /** The play order: shuffledItems in SHUFFLE mode (made when missing or out of date), else items. */
    private ArrayList<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }
        if (shuffledItems == null || shuffledItems.size() != size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /** Position of the current track in the play order, -1 when none. */
    private int playPosition() {
        AudioItem current = getCurrentItem();
        if (current == null) {
            return -1;
        }
        ArrayList<AudioItem> order = playOrder();
        if (order == items) {
            return currentIndex;
        }
        return indexOf(order, current);
    }

    private void setPlayPosition(int pos) {
        ArrayList<AudioItem> order = playOrder();
        currentIndex = (order == items) ? pos : indexOf(items, order.get(pos));
    }

    /** Index of item in list, by identity first (equal tracks may repeat), then by equals. */
    private static int indexOf(ArrayList<AudioItem> list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return list.indexOf(item);
    }

    /** Whether the activity's saved playlist file exists in the app's files folder. */
    static boolean hasSavedPlaylist(Context context) {
        return new File(context.getFilesDir(), SAVED_PLAYLIST_FILENAME).exists();
    }

    /** Nothing to prepare: the playlists compare field by field as they are. */
    static void prepareComparison() {
    }

    /** "asset", "file", "url", "live" to the item source; null gives ASSET. */
    static AudioItem.Source sourceOf(String type) {
        return type == null ? AudioItem.Source.ASSET
                : AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
    }

    static String typeOf(AudioItem.Source source) {
        return source.name().toLowerCase(Locale.US);
    }

    /**
     * A playlist saved as JSON in the app's files folder.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file was saved (System.currentTimeMillis). */
        public long timestamp;
        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads filename from context's files folder. FileNotFoundException when it is missing,
         * IOException when its content is not a playlist. A cancel leaves the playlist unread.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                String text;
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                        out.write(buffer, 0, n);
                    }
                    text = new String(out.toByteArray(), "UTF-8");
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                p.name = string(json, "name");
                p.category = string(json, "category");
                p.folder = string(json, "folder");
                p.sourceType = string(json, "sourceType");
                p.playlistId = string(json, "playlistId");
                p.title = string(json, "title");
                p.description = string(json, "description");
                p.itemsFilename = string(json, "itemsFilename");
                p.keywords = string(json, "keywords");
                p.prefsMapping = string(json, "prefsMapping");
                p.expansionTime = json.optLong("expansionTime");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.currentIndex = json.optInt("currentIndex", -1);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                            string(o, "description"), sourceOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = p;
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to filename in context's files folder, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            Playlist p = playlist;
            timestamp = System.currentTimeMillis();
            byte[] bytes;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("name", p.name);
                json.put("category", p.category);
                json.put("folder", p.folder);
                json.put("sourceType", p.sourceType);
                json.put("playlistId", p.playlistId);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("itemsFilename", p.itemsFilename);
                json.put("keywords", p.keywords);
                json.put("prefsMapping", p.prefsMapping);
                json.put("expansionTime", p.expansionTime);
                json.put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("currentIndex", p.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : new ArrayList<>(p.items)) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", typeOf(item.source));
                    array.put(o);
                }
                json.put("items", array);
                bytes = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException("cannot write playlist " + filename, e);
            }
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }

        /** The string under key, null when absent. */
        private static String string(JSONObject json, String key) {
            return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
        }
    }

    /**
     * Builds a playlist from the four resource arrays of the activity.
     */
    public static class PlaylistExpander {

        public enum Source { RESOURCES }

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public String playlistId;
        public String title;
        public String description;
        public String itemsFilename;
        public String keywords;
        public String prefsMapping;
        public String className;
        public Source source;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Set to CANCELLED by cancel(), from another thread. */
        public volatile ExpandState state = ExpandState.PENDING;

        private final ArrayList<AudioItem> items = new ArrayList<>();
        private long expansionTime;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * The tracks from the arrays of asset paths (or addresses), titles, descriptions and
         * types ("asset", "file", "url", "live"), index by index.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        sourceOf(at(types, i))));
            }
            expansionTime = System.currentTimeMillis();
        }

        /** setTracks as a step that can be cancelled; returns this. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The playlist of the tracks set so far. Its category is the part of playlistId before
         * the '/' ("Audio524209" of "Audio524209/playlist_0"); the asset paths need no folder.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.playlistId = playlistId;
            p.category = category(playlistId);
            p.title = title;
            p.description = description;
            p.itemsFilename = itemsFilename;
            p.keywords = keywords;
            p.prefsMapping = prefsMapping;
            p.sourceType = source != null ? source.name() : null;
            p.folder = "";
            p.expansionTime = expansionTime;
            p.items = new ArrayList<>(items);
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        private static String category(String playlistId) {
            if (playlistId == null) {
                return null;
            }
            int slash = playlistId.indexOf('/');
            return slash >= 0 ? playlistId.substring(0, slash) : playlistId;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }
    }
}
