package com.Cyrinix.Musics.Songs;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's state from its server's status page, the "7.html" summary at the root
 * of the stream's host and port, off the main thread. The page's body is one line of
 * comma-separated values: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and the song title (which may itself hold commas).
 */
class RemoteInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask
{
    /** Told on the main thread how the request went, then given its metadata. */
    interface Listener
    {
        /** metadata is StreamMetadata.empty() when the request failed. */
        void onMetadata(StreamMetadata metadata);

        /** code: the HTTP status of a page that parsed, FAILED or UNPARSABLE. */
        void onResponse(String uri, int code);
    }

    /** No page: the request failed or the server answered with an error. */
    static final int FAILED = -1;
    /** A page that is not a status summary. */
    static final int UNPARSABLE = -3;

    // Such servers show the summary only to a browser, whose User-Agent begins with "Mozilla";
    // to any other client they send the stream's audio itself
    private static final String USER_AGENT = "Mozilla/5.0 (Android; AudioPlayer/1.0)";
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String uri;
    private int code;

    RemoteInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        uri = params[0];
        String page;
        try {
            URL stream = new URL(uri);
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            code = FAILED;
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = parse(page);
        if (null == metadata) {
            code = UNPARSABLE;
            return StreamMetadata.empty();
        }
        code = HttpURLConnection.HTTP_OK;
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        listener.onResponse(uri, code);
        listener.onMetadata(metadata);
    }

    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The metadata of a status page, or null when it is not one. */
    @SuppressWarnings("deprecation")
    static StreamMetadata parse(String page)
    {
        String lower = page.toLowerCase(Locale.ROOT);
        int body = lower.indexOf("<body");
        int start = (body < 0) ? -1 : lower.indexOf('>', body) + 1;
        int end = (start <= 0) ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        String[] fields = page.substring(start, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title comes HTML-escaped
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
            numbers[5], title);
    }
}
