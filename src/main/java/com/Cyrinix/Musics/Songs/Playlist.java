package com.Cyrinix.Musics.Songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * A list of tracks with the current track, the shuffle order and the shuffle and repeat modes
 * that decide which track comes next. Built from the resource arrays ({@link Builder}), expanded
 * from .m3u lists ({@link Expander}), saved and loaded as JSON text ({@link PlaylistFile}).
 */
public class Playlist
{
    public enum Kind { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC is the move at a track's end, MANUAL the user's Next. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The application context, for the bundled .m3u lists that an Expander reads. */
    private static Context appContext;
    private static Random random;

    public String id, name, className, audioFolder;
    public Kind kind = Kind.AUTOMATIC;
    public Builder.Source source = Builder.Source.RESOURCES;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of 0..size-1: the play order in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public Map<String, String> options = new HashMap<>(), extras = new HashMap<>(),
        settings = new HashMap<>(), metadata = new HashMap<>();
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /** The playlist that file has loaded. */
    Playlist(PlaylistFile file, Context context)
    {
        keepContext(context);
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        className = p.className;
        audioFolder = p.audioFolder;
        kind = p.kind;
        source = p.source;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        options = p.options;
        extras = p.extras;
        settings = p.settings;
        metadata = p.metadata;
        currentIndex = p.currentIndex;
    }

    private static void keepContext(Context context)
    {
        Context app = context.getApplicationContext();
        appContext = (app != null) ? app : context;
    }

    /** Sets up the shared random source that shuffle() draws from. */
    static synchronized void ensureInitialized()
    {
        if (random == null)
            random = new Random();
    }

    /** True when the playlist data holds an entry of type "playlist" (an .m3u list to expand). */
    static boolean isExpandable(Context context)
    {
        for (String type : context.getResources().getStringArray(R.array.Audio500526_track_types))
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST)
                return true;
        return false;
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
            currentIndex = index;
    }

    boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** The cache key of a track: its uri. */
    String getKey(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Track index at a position of the play order. */
    private int trackAt(int position)
    {
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null)
            && (shuffleOrder.size() == items.size());
        return shuffled ? shuffleOrder.get(position) : position;
    }

    /** Position of the current track in the play order, -1 when none. */
    private int currentPosition()
    {
        for (int position = 0; position < items.size(); position++)
            if (trackAt(position) == currentIndex)
                return position;
        return -1;
    }

    /**
     * Moves to the next track of the play order and returns its index, or -1 (staying put) when
     * there is none. At a track's end (AUTOMATIC) ONE_TRACK stays on the track; past the last
     * track ALL_TRACKS wraps to the first.
     */
    int next(AdvanceMode mode)
    {
        int size = items.size();
        if (size == 0)
            return -1;
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return currentIndex;
        int position = currentPosition() + 1;
        if (position >= size)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /** Like next(MANUAL) backwards: before the first track ALL_TRACKS wraps to the last. */
    int previous()
    {
        int size = items.size();
        if (size == 0)
            return -1;
        int position = currentPosition();
        if (position == -1)
            position = size;
        position--;
        if (position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = size - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /** Draws a new random play order for SHUFFLE mode. */
    void shuffle()
    {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** The path of an asset file in folder (null or "": the assets' root). */
    static String assetPath(String folder, String file)
    {
        return ((folder == null) || folder.isEmpty()) ? file : folder + "/" + file;
    }

    /** The same playlist: same id and activity class (the tracks may differ). */
    boolean isSameAs(Playlist p)
    {
        return (p != null) && Objects.equals(id, p.id) && Objects.equals(className, p.className);
    }

    /** Makes a Playlist from its parts; the tracks come from the resource arrays. */
    public static class Builder
    {
        public enum Source { RESOURCES }

        public String id, name, className, audioFolder;
        public Source source = Source.RESOURCES;
        public Kind kind = Kind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        Map<String, String> options, extras, settings, metadata;
        private final List<AudioItem> items = new ArrayList<>();
        /** Set by an Expander that failed: build() then gives null. */
        private boolean failed;

        public Builder(Context context)
        {
            keepContext(context);
        }

        private Builder()
        {
        }

        /** Adds one track per file; a missing title, description or type is "" or ASSET. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(types, i))));
            return this;
        }

        private static String at(String[] values, int i)
        {
            return ((values != null) && (i < values.length)) ? values[i] : null;
        }

        /** The playlist, with a fresh shuffle order; null when expanding its lists failed. */
        public Playlist build()
        {
            if (failed)
                return null;
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.className = className;
            p.audioFolder = (audioFolder != null) ? audioFolder : folderOf(id);
            p.source = source;
            p.kind = kind;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items = new ArrayList<>(items);
            if (options != null)
                p.options = options;
            if (extras != null)
                p.extras = extras;
            if (settings != null)
                p.settings = settings;
            if (metadata != null)
                p.metadata = metadata;
            p.shuffle();
            return p;
        }

        /** "Audio500526/playlist_1" -> "Audio500526"; "" when the id has no folder part. */
        private static String folderOf(String id)
        {
            int slash = (id != null) ? id.indexOf('/') : -1;
            return (slash > 0) ? id.substring(0, slash) : "";
        }
    }

    /**
     * A playlist saved in the app's files as JSON text, with the time it was written.
     */
    public static class PlaylistFile
    {
        public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Written from another thread by the manager's CANCEL. */
        volatile State state;
        long timestamp;
        private Playlist playlist;

        PlaylistFile()
        {
        }

        PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** Writes the playlist as JSON text (UTF-8), stamped with the current time. */
        void write(DataOutputStream out) throws IOException
        {
            timestamp = System.currentTimeMillis();
            try
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException ex)
            {
                throw new IOException(ex);
            }
        }

        /**
         * Reads the file from the app's files. Returns this, or null when cancelled; a missing
         * file throws FileNotFoundException, an unreadable one IOException (state FAILED).
         */
        PlaylistFile load(Context context, String filename) throws IOException
        {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    if (isCancelled())
                        return null;
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            }
            catch (IOException | JSONException | IllegalArgumentException ex)
            {
                if (isCancelled())
                    return null;
                state = State.FAILED;
                throw (ex instanceof IOException) ? (IOException)ex : new IOException(ex);
            }
            if (isCancelled())
                return null;
            state = State.DONE;
            return this;
        }

        private static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("className", p.className);
            json.put("audioFolder", p.audioFolder);
            json.put("kind", p.kind.name());
            json.put("source", p.source.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items)
            {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            json.put("options", new JSONObject(p.options));
            json.put("extras", new JSONObject(p.extras));
            json.put("settings", new JSONObject(p.settings));
            json.put("metadata", new JSONObject(p.metadata));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.className = json.optString("className", null);
            p.audioFolder = json.optString("audioFolder", null);
            p.kind = Kind.valueOf(json.getString("kind"));
            p.source = Builder.Source.valueOf(json.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"),
                    AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.getString("artist");
                item.album = o.getString("album");
                item.year = o.getString("year");
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++)
                p.shuffleOrder.add(order.getInt(i));
            p.currentIndex = json.getInt("currentIndex");
            p.options = readMap(json.getJSONObject("options"));
            p.extras = readMap(json.getJSONObject("extras"));
            p.settings = readMap(json.getJSONObject("settings"));
            p.metadata = readMap(json.getJSONObject("metadata"));
            return p;
        }

        private static Map<String, String> readMap(JSONObject json) throws JSONException
        {
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }
    }

    /**
     * Turns the playlist data into its tracks: an entry of type "playlist" is an .m3u list (the
     * bundled asset &lt;audioFolder&gt;/&lt;file&gt;, or fetched from its http(s) URL) that gives
     * its tracks in its place; other entries pass through.
     */
    public static class Expander
    {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private final String id, name;
        Map<String, String> options, extras, settings, metadata;
        /** Written from another thread by cancel(). */
        volatile State state = State.PENDING;

        Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * A Builder holding the expanded tracks. When a list can't be read the state is FAILED and
         * the Builder builds null; when cancelled it holds the tracks read so far.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = State.RUNNING;
            Builder builder = new Builder();
            builder.id = id;
            builder.name = name;
            builder.options = options;
            builder.extras = extras;
            builder.settings = settings;
            builder.metadata = metadata;
            String folder = Builder.folderOf(id);

            Builder entries = new Builder().setTracks(files, titles, descriptions, types);
            try
            {
                for (AudioItem entry : entries.items)
                {
                    if (isCancelled())
                        return builder;
                    if (entry.type == AudioItem.Type.PLAYLIST)
                        readM3u(entry, folder, builder.items);
                    else
                        builder.items.add(entry);
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                if (!isCancelled())
                    state = State.FAILED;
                builder.failed = true;
                return builder;
            }
            if (!isCancelled())
                state = State.DONE;
            return builder;
        }

        /** Adds the tracks of the .m3u list that entry names, titled by #EXTINF lines. */
        private void readM3u(AudioItem entry, String folder, List<AudioItem> out) throws IOException
        {
            InputStream in;
            HttpURLConnection connection = null;
            if (entry.isShareableLink())
            {
                connection = (HttpURLConnection)new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                in = connection.getInputStream();
            }
            else
            {
                in = appContext.getAssets().open(assetPath(folder, entry.uri));
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
            {
                String title = null;
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled())
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    else if (!line.isEmpty() && !line.startsWith("#"))
                    {
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        out.add(new AudioItem(line, ((title != null) && !title.isEmpty()) ? title : line,
                            entry.description, remote ? AudioItem.Type.URL : AudioItem.Type.ASSET));
                        title = null;
                    }
                }
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}
