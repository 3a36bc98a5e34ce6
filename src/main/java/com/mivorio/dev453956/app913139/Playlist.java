/*
 * Holds a playlist's details, its tracks and the index of the current track, and moves that index
 * under the repeat mode. A list comes from one of two places. FileTask.load reads a saved JSON
 * file that the Playlist(FileTask) constructor then turns into a list, and FileTask.write saves a
 * list the same way. ExpandTask builds a fresh list through Builder from parallel resource arrays,
 * fetching the episodes of any podcast feed. Task.state is volatile, so another thread can cancel
 * a running load or expansion.
 */
package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A list of tracks with a current position, and the modes that move it. */
public class Playlist {

    public enum SortOrder {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read only by next and previous; ONE_TRACK changes only what next does after a completed
     * track.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    /** Identifies the list; copies of one list, loaded or expanded, share it. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** Folder of the bundled tracks under the assets. */
    public String audioFolder = "";
    public SortOrder sortOrder = SortOrder.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long createdAt;
    public long updatedAt;
    /**
     * May be null, which size and every lookup treat as an empty list.
     */
    public List<AudioItem> items;
    /** The player's state while it plays this list. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The screen that shows one track of this list. */
    public String detailActivityClassName;
    /**
     * -1 means no track is chosen. Values set from outside are not range-checked, so
     * getCurrentItem may return null.
     */
    private int currentIndex = -1;

    /**
     * Reached only from inside Playlist, through Builder.build.
     */
    private Playlist() {
    }

    /** The playlist a finished FileTask has read. */
    public Playlist(FileTask task, Context context) {
        // The task's load must have succeeded first, since json is set only there.
        JSONObject json = task.json;
        id = text(json, "id");
        title = text(json, "title");
        description = text(json, "description");
        author = text(json, "author");
        imageUrl = text(json, "imageUrl");
        link = text(json, "link");
        // A missing key yields null here, not the field's default "".
        audioFolder = text(json, "audioFolder");
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        sortOrder = SortOrder.valueOf(json.optString("sortOrder", SortOrder.MANUAL.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        detailActivityClassName = text(json, "detailActivityClassName");
        currentIndex = json.optInt("currentIndex", -1);
        createdAt = json.optLong("createdAt");
        updatedAt = json.optLong("updatedAt");
        // Without an items key the list stays null. toJson leaves that key out for a null list, so
        // this round-trips.
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                // url is read with optString, so a missing url becomes "" while the other texts
                // become null.
                builder.file = entry.optString("url");
                builder.title = text(entry, "title");
                builder.description = text(entry, "description");
                builder.album = text(entry, "album");
                builder.artist = text(entry, "artist");
                builder.pubDate = text(entry, "pubDate");
                builder.duration = entry.optInt("duration");
                builder.type = AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.REMOTE_FILE.name()));
                items.add(builder.build());
            }
        }
    }

    /**
     * isNull is true for a missing key and for an explicit JSON null, so both give null rather
     * than optString's "".
     */
    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Writes the keys the constructor reads back, and "timestamp" for FileTask.load. org.json
     * drops a key whose value is null, so null fields and a null items list are absent from the
     * file and load back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = null;
        if (items != null) {
            array = new JSONArray();
            for (AudioItem item : items) {
                array.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("pubDate", item.pubDate)
                        .put("duration", item.duration).put("type", item.type.name()));
            }
        }
        // The timestamp is when the list's content was made, so re-saving keeps its age.
        return new JSONObject().put("version", 1).put("timestamp", createdAt).put("id", id).put("title", title)
                .put("description", description).put("author", author).put("imageUrl", imageUrl).put("link", link)
                .put("audioFolder", audioFolder).put("sortOrder", sortOrder.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("detailActivityClassName", detailActivityClassName)
                .put("currentIndex", currentIndex).put("createdAt", createdAt).put("updatedAt", updatedAt).put("items", array);
    }

    /** True when the podcast's tracks include a feed, whose episodes are fetched by expanding the list. */
    public static boolean isExpandable(Context context) {
        // True when the string-array resource of track types names PODCAST_FEED.
        return Arrays.asList(context.getResources().getStringArray(R.array.Podcast35598_track_types))
                .contains(AudioItem.Type.PODCAST_FEED.name());
    }

    /** Playlists need no class-level set-up before they are compared. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        // Null for index -1, for an index past the end and for a null items list.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * Linear scan. The first match wins for duplicate urls, and -1 means the url is absent or the
     * list is empty.
     */
    public int indexOf(String url) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: with size 3, index 10 makes next return 0 under ALL_TRACKS and -1
        // otherwise.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same list: the same id. */
    public boolean isSameAs(Playlist other) {
        // A list without an id is never the same as any list, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track and returns its index. A track that played to its end is repeated
     * under ONE_TRACK; past the last track the list starts over under ALL_TRACKS. Otherwise the
     * position stays at the last track and -1 is returned.
     */
    public int next(AdvanceReason reason) {
        // With three tracks, index 1 and ONE_TRACK, a COMPLETED call returns 1 but a MANUAL call
        // moves on to 2. At index -1 the check fails and the list starts at track 0.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        if (currentIndex + 1 < size()) {
            // From -1 this selects track 0.
            return ++currentIndex;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            // Assigns 0 and returns it. An empty list never gets here.
            return currentIndex = 0;
        }
        // The index is left as it was, so a repeated call returns -1 again.
        return -1;
    }

    /** Moves to the previous track, to the last one from the first under ALL_TRACKS, and returns its index. */
    public int previous() {
        // From index 2 this gives 1. At index 0 under ALL_TRACKS with three tracks it gives 2.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = size() - 1;
        }
        // Under OFF, index 0 stays 0 and -1 stays -1, and an empty list returns the index
        // unchanged.
        return currentIndex;
    }

    public static class Builder {
        public enum State {
            BUILDING,
            BUILT,
            CANCELLED
        }

        public String id;
        public State state = State.BUILDING;
        public List<AudioItem> items;
        /**
         * Taken when the builder is made, not when build runs.
         */
        public long timestamp = System.currentTimeMillis();
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        public Builder(Context context) {
        }

        public Playlist build() {
            // The items list is assigned, not copied, so later changes to the builder's list also
            // show in the playlist.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.items = items;
            playlist.createdAt = timestamp;
            // A freshly built list has equal creation and update times.
            playlist.updatedAt = timestamp;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.detailActivityClassName = detailActivityClassName;
            return playlist;
        }
    }

    /** Where a FileTask or ExpandTask stands; another thread may set it to CANCELLED. */
    public abstract static class Task {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set on one thread is seen by the loops in addItems and
         * readFeed.
         */
        public volatile State state = State.PENDING;

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Reads a playlist from a private file, or writes one, as JSON. */
    public static class FileTask extends Task {
        /** When the content of the loaded list was made. */
        public long timestamp;
        /**
         * Set only through the one-argument constructor. write needs it non-null.
         */
        private final Playlist playlist;
        /**
         * Filled by load and read directly by the Playlist(FileTask) constructor.
         */
        private JSONObject json;

        public FileTask() {
            this(null);
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that is not a playlist throws IOException. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                StorageUtils.copy(in, bytes);
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // getLong throws JSONException when "timestamp" is absent, so such a file is
                // reported as not a playlist.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                in.close();
            }
            // Leaves a CANCELLED set by another thread during the read in place.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /**
         * Writes the UTF-8 JSON bytes with no length prefix and leaves the stream open for the
         * caller.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist's tracks, fetching the episodes of each podcast feed among them. */
    public static class ExpandTask extends Task {
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        private final String id;
        private String title;
        /**
         * Gathered across every addItems call and handed to the built playlist as is.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public ExpandTask(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** Entry i of each array describes one track; a feed entry adds every episode of the feed. */
        public ExpandTask addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call restarts at RUNNING, which replaces an earlier FAILED or CANCELLED.
            state = State.RUNNING;
            // Cancellation is checked before each entry. files sets the count, so the other arrays
            // must be at least as long.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder builder = new AudioItem.Builder();
                // valueOf throws IllegalArgumentException for a type name that matches no
                // constant.
                builder.type = AudioItem.Type.valueOf(types[i]);
                if (builder.type == AudioItem.Type.PODCAST_FEED) {
                    try {
                        // A feed entry's title and description are not read. The episodes carry
                        // their own.
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // Tracks added before the failure stay in the task, but build then returns
                        // null.
                        state = State.FAILED;
                        return this;
                    }
                } else {
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    items.add(builder.build());
                }
            }
            // Keeps CANCELLED when a cancel came during the loop.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        /** The expanded playlist, or null when a feed could not be read or the task was cancelled. */
        public Playlist build() {
            if (state != State.FINISHED) {
                return null;
            }
            // The Builder constructor does not read its context, so null is accepted. The list's
            // times are taken here.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.items = items;
            Playlist playlist = builder.build();
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            return playlist;
        }

        /** Adds each RSS item with an enclosure; the channel fills the list's details still missing. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // connect throws IOException for any answer outside 2xx, which addItems reports as
            // FAILED.
            HttpURLConnection connection = HttpDownloader.connect(url, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            try {
                XmlPullParser parser = Xml.newPullParser();
                // Without namespace processing, tags keep their prefix, such as itunes:duration.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // With a null encoding the parser works out the stream's encoding itself.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = null;
                AudioItem.Builder item = null;
                // Reset at every start tag and added to by each TEXT event, so an end tag sees
                // only the text after the last start tag within its element.
                String text = "";
                // A cancel ends the parse early. readFeed then returns normally, and addItems
                // stops at its next loop check.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // getName is null for TEXT events, so each comparison puts the literal first.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                        if ("item".equals(name)) {
                            item = new AudioItem.Builder();
                            // The album is this feed's channel title. The artist is the list
                            // author known so far, which an item's own itunes:author replaces.
                            item.album = channelTitle;
                            item.artist = author;
                        } else if ("enclosure".equals(name) && item != null) {
                            // If an item has several enclosures, the last one's url is kept.
                            item.file = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(name) && item == null && imageUrl == null) {
                            // Taken only outside items and only while no image is set, so a preset
                            // image or the first feed's image is kept.
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        text = text.trim();
                        if (item == null) {
                            // channelTitle is local to one feed, so each feed's episodes get its
                            // own album. The list title is filled only when still null.
                            if ("title".equals(name) && channelTitle == null) {
                                channelTitle = text;
                                if (title == null) {
                                    title = text;
                                }
                            } else if ("description".equals(name) && description == null) {
                                description = text;
                            } else if ("itunes:author".equals(name) && author == null) {
                                author = text;
                            } else if ("link".equals(name) && link == null) {
                                link = text;
                            }
                        } else if ("title".equals(name)) {
                            item.title = text;
                        } else if ("description".equals(name)) {
                            item.description = text;
                        } else if ("pubDate".equals(name)) {
                            item.pubDate = text;
                        } else if ("itunes:duration".equals(name)) {
                            item.duration = seconds(text);
                        } else if ("itunes:author".equals(name)) {
                            item.artist = text;
                        } else if ("item".equals(name)) {
                            // Items without an enclosure url are dropped.
                            if (item.file != null && item.file.length() > 0) {
                                items.add(item.build());
                            }
                            item = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** "1325", "22:05" and "0:22:05" all give 1325; anything else gives 0. */
        private static int seconds(String duration) {
            int seconds = 0;
            try {
                // "0:22:05" runs 0, then 0*60+22=22, then 22*60+5=1325. "1:02:03" gives
                // (1*60+2)*60+3=3723.
                for (String part : duration.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Text such as "" or "12.5" fails parseInt and gives 0.
                return 0;
            }
            return seconds;
        }
    }
}
