/*
 * Holds an ordered list of audio items with a current index, a play order and a repeat mode. The
 * play order is either the list's own order or a stored random permutation, and moveToNext and
 * moveToPrevious both step through it. The current index is rechecked against the item count on
 * every read, so it becomes -1 rather than pointing past the list. Builder and Expander make new
 * playlists, and Expander also fetches podcast RSS feeds and turns their enclosures into remote
 * items. Serializer writes a playlist as JSON into the app's private files and loads it back; the
 * Playlist(Serializer, Context) constructor needs a successful load first.
 */
package com.cydevia.laguarmada;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a shuffle order and a repeat mode.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Type {
        AUTOMATIC
    }

    /**
     * What asks for the next track: the user, or the end of the current track.
     */
    public enum Trigger {
        MANUAL,
        TRACK_END
    }

    /**
     * Shared by every playlist and created lazily by checkInitialized, so shuffle calls that
     * before drawing from it.
     */
    private static Random random;

    /**
     * Public, so it may be replaced; size() treats a null list as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indexes, or null until a shuffle or a load. playOrder rebuilds it
     * whenever its length differs from the item count, for example after an item is added.
     */
    public List<Integer> shuffleOrder;
    public String id;
    public String name;
    public String title;
    public String description;
    public String category;
    public String source;
    public String tags;
    public Type type = Type.AUTOMATIC;
    /**
     * The folder that asset uris are relative to.
     */
    public String folder;
    public long createdTime;
    public String sourceUri;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. The getter rechecks this against size(), because items can change
     * after the index was set.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * Builds the playlist that the serializer loaded.
     */
    public Playlist(Serializer serializer, Context context) {
        // json is set only by a successful Serializer.load, so load must have run first.
        JSONObject json = serializer.json;
        // The null fallback keeps missing keys null. toJson puts null fields, which org.json
        // drops, so they come back null here rather than as empty strings.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        category = json.optString("category", null);
        source = json.optString("source", null);
        tags = json.optString("tags", null);
        folder = json.optString("folder", null);
        sourceUri = json.optString("sourceUri", null);
        createdTime = json.optLong("createdTime");
        // valueOf throws IllegalArgumentException for a name that is not in the enum. A missing
        // key falls back to SEQUENTIAL, and to OFF for repeatMode.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray jsonItems = json.optJSONArray("items");
        // A missing items array leaves the list empty.
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject item = jsonItems.optJSONObject(i);
            // An item without a type is read as ASSET.
            items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), item.optString("artist", null),
                    item.optString("album", null), item.optString("year", null),
                    AudioItem.Type.valueOf(item.optString("type", AudioItem.Type.ASSET.name()))));
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        // Set last because setCurrentIndex checks against the item count. For example, a saved
        // index of 5 with 3 items becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    public static void checkInitialized() {
        // The class lock makes concurrent first calls create a single Random.
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /**
     * Whether the activity's track types hold a feed entry, which expands into its episodes.
     */
    public static boolean isExpandable(Context context) {
        // Compares each entry of the track-types string array with the PODCAST name, returning on
        // the first match.
        for (String type : context.getResources().getStringArray(R.array.Audio480486_track_types)) {
            if (AudioItem.Type.PODCAST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // Valid indexes run from 0 to size()-1; an empty list has none.
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        // For example, if the index was 4 and the list then shrank to 3 items, this returns -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even on an empty list, where getCurrentIndex is also -1.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isSameAs(Playlist other) {
        // Identity is by id alone, so two playlists whose ids are both null count as the same.
        return other != null && EqualsHelper.equal(id, other.id);
    }

    /**
     * Makes a new random shuffle order.
     */
    public void shuffle() {
        checkInitialized();
        // Fills 0..size-1 and lets Collections.shuffle permute it. For example, 4 items might give
        // [2, 0, 3, 1].
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * The play order: the shuffle order when shuffling, else the list's own order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // A fresh identity list on each call, so callers cannot alter shuffleOrder through it.
            List<Integer> order = new ArrayList<>(size());
            for (int i = 0; i < size(); i++) {
                order.add(i);
            }
            return order;
        }
        // A stale or missing permutation is replaced before use, so every item appears exactly
        // once in the order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     *
     * @return false when the playlist is empty
     */
    public boolean moveToPrevious() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // indexOf gives -1 when nothing is current, so position is -2 and the last track is
        // chosen; from the first track it also wraps to the last. For example, with order [2, 0,
        // 1] and current 2, position -1 selects order.get(2), which is 1.
        int position = order.indexOf(getCurrentIndex()) - 1;
        // The repeat mode is ignored here, so stepping back always wraps.
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the last
     * track ALL_TRACKS, or the user, wraps to the first.
     *
     * @return false when there is no next track to play
     */
    public boolean moveToNext(Trigger trigger) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats the one track. A manual skip, or no current track,
        // moves on normally.
        if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        // With nothing current indexOf is -1, so position 0 picks the first track in play order.
        int position = order.indexOf(getCurrentIndex()) + 1;
        if (position >= order.size()) {
            // Only a track end with repeat OFF stops here; ALL_TRACKS and manual skips wrap to
            // position 0. For example, with order [0, 1, 2] and current 2, a TRACK_END under OFF
            // gives position 3 and returns false, leaving currentIndex unchanged.
            if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    public static class Builder {
        public enum State {
            BUILDING,
            BUILT,
            CANCELLED
        }

        public String path;
        public State state = State.BUILDING;
        public List<AudioItem> items;
        public long creationTime;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;

        public Builder(Context context) {
        }

        /**
         * Copies the builder's fields into a new playlist, with path becoming the playlist's
         * folder.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = path;
            playlist.type = type;
            playlist.createdTime = creationTime;
            if (items != null) {
                // Copied, so later changes to the builder's list do not reach the playlist. Null
                // items leave the playlist's own empty list.
                playlist.items = new ArrayList<>(items);
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A shuffled build gets its permutation at once, drawn from the shared Random.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder.
     */
    public static class Serializer {
        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * Volatile so that a state written by one thread, such as CANCELLED, is seen by a thread
         * running load or save.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded or saved playlist was saved, in milliseconds.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set only by a successful load and read by the Playlist constructor.
         */
        private JSONObject json;

        public Serializer() {
            this(null);
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The stream is closed by try-with-resources whether parsing succeeds or throws.
            try (InputStream in = context.openFileInput(filename)) {
                json = new JSONObject(Streams.readText(in));
                // getLong throws JSONException for a file without a timestamp, so such a file
                // fails as an unreadable IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, ex);
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
            // A CANCELLED state set by another thread during the read is kept instead of being
            // overwritten with DONE.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Stamped before writing, so the file and this serializer hold the same timestamp.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name, so the file can be read only by
            // this app.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist file " + filename, ex);
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
        }

        /**
         * Needs a serializer built with a playlist, since every field comes from it.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject out = new JSONObject();
            out.put("timestamp", timestamp);
            out.put("id", playlist.id);
            out.put("name", playlist.name);
            out.put("title", playlist.title);
            out.put("description", playlist.description);
            out.put("category", playlist.category);
            out.put("source", playlist.source);
            out.put("tags", playlist.tags);
            out.put("folder", playlist.folder);
            out.put("sourceUri", playlist.sourceUri);
            out.put("createdTime", playlist.createdTime);
            out.put("shuffleMode", playlist.shuffleMode.name());
            out.put("repeatMode", playlist.repeatMode.name());
            // Saved through getCurrentIndex, so an index that has fallen out of range is written
            // as -1.
            out.put("currentIndex", playlist.getCurrentIndex());
            JSONArray jsonItems = new JSONArray();
            for (AudioItem item : playlist.items) {
                jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            out.put("items", jsonItems);
            // A null shuffleOrder is left out of the file, and the constructor then keeps it null.
            if (playlist.shuffleOrder != null) {
                out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            return out;
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each podcast feed entry by the episodes
     * its RSS lists.
     */
    public static class Expander {
        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        /**
         * Volatile so that cancel() from another thread is seen by the loop in addTracks.
         */
        public volatile State state = State.PENDING;
        public String description;
        public String category;
        public String source;
        public String tags;
        /**
         * The folder that the asset entries are relative to.
         */
        public String folder;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one item per entry of the arrays (which must be of the same length), and the
         * episodes of each feed entry; a feed that cannot be read adds none.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                // A cancel made before this call is not undone by marking the expander RUNNING.
                state = State.RUNNING;
            }
            // Cancellation is checked on each pass, so a cancel stops the work after the current
            // entry, including after a feed read.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // valueOf throws for a type name that is not in the enum, which ends the whole
                // call.
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        readFeed(files[i]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = type;
                    items.add(builder.build());
                }
            }
            return this;
        }

        /**
         * Adds an item for each RSS item of the feed that has an enclosure.
         */
        private void readFeed(String feedUri) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUri).openConnection();
            // getInputStream throws an IOException for an HTTP error status, which addTracks then
            // catches.
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // use its default.
                parser.setInput(in, null);
                AudioItem.Builder episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for text events, so tags are compared as
                    // constant.equals(tag).
                    String tag = parser.getName();
                    // Each item start begins a fresh remote episode. Tags before the first item,
                    // such as the channel's own title, are ignored because episode is still null.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem.Builder();
                        episode.type = AudioItem.Type.REMOTE;
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("enclosure".equals(tag)) {
                            // An enclosure without a url attribute leaves uri null.
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText reads up to the matching end tag. If an item holds more
                            // than one title, the last one read wins.
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // An item without an enclosure url adds nothing.
                        if (episode.uri != null) {
                            items.add(episode.build());
                        }
                        episode = null;
                    }
                }
            } finally {
                // Runs whether or not parsing throws, so the connection is released before the
                // exception reaches addTracks.
                connection.disconnect();
            }
        }

        /**
         * The expanded playlist, or null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                // A cancelled expander yields no playlist, even if some tracks were already
                // collected.
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.source = source;
            playlist.tags = tags;
            playlist.folder = folder;
            // The creation time is the moment of building, not of any feed read.
            playlist.createdTime = System.currentTimeMillis();
            // Copied, so adding tracks afterwards does not change a playlist already built.
            playlist.items = new ArrayList<>(items);
            state = State.DONE;
            return playlist;
        }
    }
}
