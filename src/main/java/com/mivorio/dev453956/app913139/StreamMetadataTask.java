/*
 * Reads a SHOUTcast server's 7.html page on a background thread, parses the text between its body
 * tags into a StreamMetadata, and hands the result to the listener on the main thread. Any network
 * or parse failure produces the shared empty() instance instead of an error.
 */
package com.mivorio.dev453956.app913139;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** Fetches a live stream's statistics from its SHOUTcast server; empty() when they can't be had. */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        Uri stream = Uri.parse(urls[0]);
        try {
            // The server answers 7.html only to a browser.
            HttpURLConnection connection = HttpDownloader.connect(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html",
                    null, "Mozilla/5.0", 10000, 10000);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                StorageUtils.copy(connection.getInputStream(), bytes);
                String page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                // If either tag is missing, indexOf returns -1 and substring throws; the catch
                // below turns that into empty().
                int start = page.indexOf("<body>");
                int end = page.indexOf("</body>");
                return StreamMetadata.parse(page.substring(start + "<body>".length(), end));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Runs on the main thread, and receives empty() rather than null on failure.
        listener.onMetadataLoaded(metadata);
    }
}
