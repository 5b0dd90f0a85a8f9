package com.zenmevik.yehrishtakehlatahai;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A list of tracks with its current track, its play modes and its shuffle order.
 */
public class Playlist {
    /** How a list gets its file data */
    enum LoadMode {
        /** The data is loaded without asking the user */
        AUTOMATIC
    }

    /** Order of play */
    enum ShuffleMode {
        /** Tracks play in list order */
        SEQUENTIAL,
        /** Tracks play in the shuffle order */
        SHUFFLE
    }

    /** What plays after a track ends */
    enum RepeatMode {
        /** Play stops after the last track */
        OFF,
        /** The same track plays again */
        ONE_TRACK,
        /** Play goes on with the first track after the last one */
        ALL_TRACKS
    }

    /** What moves the list to another track */
    enum Trigger {
        /** The user asked for the move */
        MANUAL,
        /** The current track played to its end */
        TRACK_END
    }

    /** Lock under which lists are filled in, so another thread sees them whole after syncState */
    private static final Object STATE_LOCK = new Object();

    /** Random numbers for shuffling */
    private static final Random RANDOM = new Random();

    /** Id of the list, the same for every version of one track set */
    String id;
    /** Class name of the activity that built the list */
    String owner;
    /** Folder of the asset files, null or empty for the root of the assets */
    String folder;
    /** How the list gets its file data */
    LoadMode loadMode;
    /** How the list was expanded */
    PlaylistExpander.ExpandState expandState;
    /** Order of play */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What plays after a track ends */
    RepeatMode repeatMode = RepeatMode.OFF;
    /** Index of the current track, -1 for none */
    int currentIndex = -1;
    /** The tracks */
    List<AudioItem> items = new ArrayList<AudioItem>();
    /** The track indexes in shuffled order */
    List<Integer> shuffleOrder = new ArrayList<Integer>();
    /** State of the player that plays the list */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Locale of the track texts */
    String locale;
    /** Locale used when the track texts have none */
    String fallbackLocale;
    /** Time the list was built, in milliseconds */
    long createdAt;
    /** Folder the track files are read from */
    String directory;
    /** Path the track file names are relative to */
    String basePath;

    /**
     * Lists come only from an expander's build, a copy of a loaded file's list, or the parse in
     * PlaylistFile.load.
     */
    private Playlist() {
    }

    /**
     * Creates the list a playlist file has loaded.
     * @param file The loaded file
     * @param context The context that loaded the file
     */
    Playlist(PlaylistFile file, Context context) {
        // The copy is made under STATE_LOCK so that syncState makes it visible to other threads. A
        // file whose load failed or was cancelled has no content, and the copy then throws
        // NullPointerException.
        synchronized (STATE_LOCK) {
            copy(file.content, this);
        }
    }

    /**
     * @param context The activity whose list is asked about
     * @return True where the context's list is kept by its playlist manager, a service named after
     * the context's class with "_PlaylistManager" added
     */
    static boolean hasSaved(Context context) {
        // The manager's name is the runtime class of the context, so a subclass of an activity
        // needs its own manager service.
        ComponentName manager = new ComponentName(context.getPackageName(),
            context.getClass().getName() + "_PlaylistManager");
        try {
            // This only asks whether the manifest declares the service; it does not start it.
            context.getPackageManager().getServiceInfo(manager, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Makes lists filled in on another thread, such as the playlist manager's, visible whole to the
     * calling thread.
     */
    static void syncState() {
        // Releasing STATE_LOCK on the filling thread and taking it here orders this thread after
        // every fill-in that has already finished. A fill-in still running is not waited for past
        // this block.
        synchronized (STATE_LOCK) {
            // Taking the lock is the whole work: it orders this thread after the last fill-in.
        }
    }

    /**
     * @return The number of tracks
     */
    int size() {
        return items.size();
    }

    /**
     * @param other Another list, may be null
     * @return True if the other list is a version of this track set: the same id and folder
     */
    boolean matches(Playlist other) {
        // Tracks, modes and current index are not compared. Two lists that both have a null id and
        // a null folder match.
        return other != null && (other == this
            || (Objects.equals(id, other.id) && Objects.equals(folder, other.folder)));
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The track at the index, null for an invalid index
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return The index of the current track, -1 for none
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // The index is not checked. The getters treat an out-of-range index as no current track,
        // and next and previous then start from the first and last track in play order.
        currentIndex = index;
    }

    /**
     * @return The current track, null for none
     */
    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isIndexCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return The asset file name or URL of the track at the index, null for an invalid index
     */
    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Makes the shuffle order a new random order of all tracks when the list shuffles.
     */
    void shuffle() {
        // In SEQUENTIAL mode the existing order is kept unchanged.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A fresh 0..size-1 list is built each time, so the order always covers every current
            // track. Tracks added since the last shuffle are included.
            List<Integer> order = inOrder(items.size());
            Collections.shuffle(order, RANDOM);
            shuffleOrder = order;
        }
    }

    /**
     * Moves to the previous track in the order of play, from the first track to the last.
     * @return The new current index, -1 for an empty list
     */
    int previous() {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        // The repeat mode is ignored here. With no current track, positionOf gives -1, so -2 wraps
        // to the last place. With 3 tracks in sequence and track 0 current, the move goes to track
        // 2.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = size - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the next track in the order of play. A moved by hand goes from the last track to the
     * first; at a track's end ONE_TRACK stays on the track, ALL_TRACKS goes on from the last track
     * to the first and OFF stops after the last track.
     * @param trigger What asks for the move
     * @return The new current index, -1 at the end of the list when play stops there (the current
     * index is then kept) and for an empty list
     */
    int next(Trigger trigger) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        // ONE_TRACK holds only at a track's end and only with a valid current track; a manual next
        // still moves on.
        if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track this is -1 + 1 = 0, the first place in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            // Example: 3 tracks in sequence with track 2 current. At TRACK_END with OFF or
            // ONE_TRACK the result is -1 and the current index stays 2. With MANUAL or ALL_TRACKS
            // the move goes to track 0.
            if (trigger == Trigger.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * @return The place of the track in the order of play, -1 for no track
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // This is a linear search. For the order [2, 0, 1], track 0 is at place 1.
        return shuffling() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * @return The track at the place in the order of play
     */
    private int trackAt(int position) {
        // The position must be in 0..size-1; callers wrap it before calling.
        return shuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * @return True when play follows the shuffle order; an order not made for these tracks is
     * made again first
     */
    private boolean shuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Only the size is compared, so adding or removing tracks, or switching to SHUFFLE,
        // reshuffles the whole order here. The play order then changes in the middle of the list.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private static List<Integer> inOrder(int size) {
        List<Integer> order = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Copies every field of a list into another.
     */
    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.owner = from.owner;
        to.folder = from.folder;
        to.loadMode = from.loadMode;
        to.expandState = from.expandState;
        to.shuffleMode = from.shuffleMode;
        to.repeatMode = from.repeatMode;
        to.currentIndex = from.currentIndex;
        // Fresh lists let the copy gain or lose tracks without touching the source. The AudioItem
        // objects themselves are shared.
        to.items = new ArrayList<AudioItem>(from.items);
        to.shuffleOrder = new ArrayList<Integer>(from.shuffleOrder);
        to.playerState = from.playerState;
        to.locale = from.locale;
        to.fallbackLocale = from.fallbackLocale;
        to.createdAt = from.createdAt;
        to.directory = from.directory;
        to.basePath = from.basePath;
    }

    /**
     * Makes the track at an index of the track arrays of the resources.
     */
    private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] types,
                                      int index) {
        // Every array must have an entry at the index; a shorter array throws
        // ArrayIndexOutOfBoundsException. The constructor takes title, url, source and description
        // in that order.
        return new AudioItem(titles[index], files[index], AudioItem.Source.fromType(types[index]),
            descriptions[index]);
    }

    /**
     * Gives a new list its tracks, and its shuffle order if it shuffles; a list given the shuffle
     * mode later makes its order when play first follows it.
     */
    private static Playlist withItems(Playlist playlist, List<AudioItem> items) {
        // The items list is kept as given, not copied. Filling it in under STATE_LOCK is what
        // syncState pairs with.
        synchronized (STATE_LOCK) {
            playlist.items = items;
            playlist.shuffle();
        }
        return playlist;
    }

    /**
     * A file used for reading and writing a list in the app's files folder, as JSON.
     */
    static class PlaylistFile {
        /** What the file is doing or has done */
        enum State {
            /** Nothing read or written yet, or a load running */
            INITIALIZED,
            /** Being written */
            SAVING,
            /** Loaded or written whole */
            SAVED,
            /** A load or write failed */
            INVALID,
            /** Stopped from another thread */
            CANCELLED
        }

        /** What the file is doing; setting CANCELLED from another thread stops a running load */
        volatile State state = State.INITIALIZED;
        /** Time the list was saved, in milliseconds */
        long timestamp;
        /** The list loaded or to be written */
        private Playlist content;

        PlaylistFile() {
        }

        /**
         * @param playlist The list to write
         */
        PlaylistFile(Playlist playlist) {
            content = playlist;
        }

        /**
         * @return True while a load or write has not finished, including one stopped by a cancel
         */
        boolean isBusy() {
            // CANCELLED counts as busy, so a cancelled load never looks finished.
            return state == State.INITIALIZED || state == State.SAVING || state == State.CANCELLED;
        }

        /**
         * Reads a list from the app's files folder. A cancel leaves the state CANCELLED and the file busy.
         * @param context The context whose files folder holds the file
         * @param filename The file name
         * @throws java.io.FileNotFoundException If there is no such file
         * @throws IOException If the file cannot be read or holds no list
         */
        void load(Context context, String filename) throws IOException {
            String text;
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // marks the file INVALID.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel flag is read once per chunk of up to 8192 bytes. Returning leaves
                    // content and timestamp as they were and the state CANCELLED.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is held in memory and decoded as UTF-8 in one go.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                state = State.INVALID;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist playlist = new Playlist();
                // Keys that write left out because their value was null come back as null.
                playlist.id = json.optString("id", null);
                playlist.owner = json.optString("owner", null);
                playlist.folder = json.optString("folder", null);
                // An unknown enum name throws IllegalArgumentException, which is reported below as
                // not a playlist file.
                playlist.loadMode = json.has("loadMode") ? LoadMode.valueOf(json.getString("loadMode")) : null;
                playlist.expandState = json.has("expandState")
                    ? PlaylistExpander.ExpandState.valueOf(json.getString("expandState")) : null;
                // shuffleMode, repeatMode, currentIndex, items, shuffleOrder and timestamp are
                // required; if one is missing, a JSONException is thrown.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The index is not checked against the items; the getters treat an out-of-range
                // index as no current track.
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("url", null),
                        AudioItem.Source.valueOf(item.getString("source")), item.optString("description", null));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    playlist.items.add(audioItem);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
                // The timestamp is read before the last cancel check, so a cancel that arrives
                // after the final item still discards the whole parse.
                long savedAt = json.getLong("timestamp");
                if (state == State.CANCELLED) {
                    return;
                }
                // Content, timestamp and SAVED are set only after a complete parse, so a failed or
                // cancelled load never leaves a half-filled list.
                content = playlist;
                timestamp = savedAt;
                state = State.SAVED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.INVALID;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the list, stamped with the current time.
         * @param stream The stream to write to
         * @throws IOException If writing fails
         */
        void write(DataOutputStream stream) throws IOException {
            // The stamp is taken before writing, so it changes even if the write fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out of
                // the file.
                json.put("id", content.id);
                json.put("owner", content.owner);
                json.put("folder", content.folder);
                json.put("loadMode", content.loadMode != null ? content.loadMode.name() : null);
                json.put("expandState", content.expandState != null ? content.expandState.name() : null);
                json.put("timestamp", timestamp);
                json.put("currentIndex", content.currentIndex);
                // The modes and each track's source must be non-null, because name() is called on
                // them.
                json.put("shuffleMode", content.shuffleMode.name());
                json.put("repeatMode", content.repeatMode.name());
                json.put("shuffleOrder", new JSONArray(content.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : content.items) {
                    JSONObject item = new JSONObject();
                    item.put("title", audioItem.title);
                    item.put("url", audioItem.url);
                    item.put("source", audioItem.source.name());
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("description", audioItem.description);
                    items.put(item);
                }
                json.put("items", items);
                // Only the JSON bytes are written, with no length prefix, and load parses the
                // whole file as one object. The stream is neither flushed nor closed here.
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Playlist cannot be written", e);
            }
        }
    }

    /**
     * Builds a list from the track arrays of the resources for the playlist manager; it can be
     * cancelled from another thread.
     */
    static class Expander {
        /** What the expander is doing */
        enum State {
            /** Not started */
            INITIALIZED,
            /** Making the tracks, or stopped partway by a cancel */
            EXPANDING,
            /** All tracks made */
            EXPANDED
        }

        /** What the expander is doing */
        volatile State state = State.INITIALIZED;
        /** Time the list was first built, in milliseconds */
        long createdAt;
        /** Folder the track files are read from */
        String directory;
        /** Path the track file names are relative to */
        String basePath;
        /** Locale of the track texts */
        String locale;
        /** Locale used when the track texts have none */
        String fallbackLocale;
        /** Id of the list */
        private final String id;
        /** Set from another thread to stop the expansion */
        private volatile boolean cancelled;
        /** The tracks made so far */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * @param id Id of the list to build
         * @param locale Locale of the track texts
         */
        Expander(String id, String locale) {
            this.id = id;
            this.locale = locale;
        }

        /**
         * Stops a running expansion; it then stays running.
         */
        void cancel() {
            // The flag is never reset, so any later expand also stops at its first track.
            cancelled = true;
        }

        /**
         * @return True while expanding, and after an expansion stopped partway by a cancel
         */
        boolean isRunning() {
            return state == State.EXPANDING;
        }

        /**
         * Makes the tracks from the arrays, one track per file name.
         * @return This expander
         */
        Expander expand(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
            // If the expansion is cancelled, the state stays EXPANDING, and isRunning keeps
            // returning true.
            state = State.EXPANDING;
            for (int i = 0; i < fileNames.length; i++) {
                // The flag is checked before each track. Tracks already made are kept, so build
                // then gives a partial list.
                if (cancelled) {
                    return this;
                }
                // Items are never cleared, so a second expand appends every track again.
                items.add(makeItem(fileNames, titles, descriptions, trackTypes, i));
            }
            if (!cancelled) {
                state = State.EXPANDED;
            }
            return this;
        }

        /**
         * @return A list of the tracks made
         */
        Playlist build() {
            // Owner, expandState and loadMode stay null. The shuffle mode stays SEQUENTIAL, so
            // withItems does not shuffle.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.locale = locale;
            playlist.fallbackLocale = fallbackLocale;
            playlist.createdAt = createdAt;
            playlist.directory = directory;
            playlist.basePath = basePath;
            // The tracks are copied, so a later expand cannot change a list that has already been
            // built.
            return withItems(playlist, new ArrayList<AudioItem>(items));
        }
    }

    /**
     * Builds a list from the track arrays of the resources for an activity.
     */
    static class PlaylistExpander {
        /** How a list was expanded */
        enum ExpandState {
            /** From the track arrays shipped with the app */
            DEFAULT
        }

        /** Id of the list */
        String id;
        /** How the list was expanded */
        ExpandState expandState;
        /** How the list gets its file data */
        LoadMode loadMode;
        /** Order of play */
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /** What plays after a track ends */
        RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the activity building the list, the context's class by default */
        String owner;
        /** The track arrays */
        private String[] files = new String[0];
        /**
         * These stay null until setTracks. With the empty default files array, build makes no
         * tracks and never reads them.
         */
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistExpander(Context context) {
            // This is the same class name that hasSaved uses to find the manager service.
            owner = context.getClass().getName();
        }

        /**
         * Sets the arrays of file names, titles, descriptions and track types, one entry per track.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept, not copied. titles, descriptions and types must each be at
            // least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * @return A list of the tracks, shuffled if the shuffle mode asks for it
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.owner = owner;
            playlist.expandState = expandState;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is stamped with the build time, whereas Expander takes createdAt from its
            // field.
            playlist.createdAt = System.currentTimeMillis();
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length; i++) {
                items.add(makeItem(files, titles, descriptions, types, i));
            }
            return withItems(playlist, items);
        }
    }
}
