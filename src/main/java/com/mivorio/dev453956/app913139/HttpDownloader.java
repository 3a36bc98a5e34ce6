package com.mivorio.dev453956.app913139;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL over HTTP into a file, reporting progress as it goes. */
public final class HttpDownloader {

    public interface DownloadCallback {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** Called before the first chunk; 0 when the length is unknown. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /** Opens the URL; an answer outside 2xx throws IOException. A null user agent keeps the default. */
    public static HttpURLConnection connect(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Sends the request, so the timeouts and headers must be set before this.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /** True when the answer's content type, without its parameters, is one of types. */
    public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            // An answer with no content type is never rejected.
            return false;
        }
        // "audio/mpeg; charset=x" is compared as "audio/mpeg".
        String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to destination. The body goes to a partial file that replaces destination
     * only once complete, so a stopped or failed download leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File destination, DownloadCallback callback) throws IOException {
        // "/a/b.mp3" downloads into "/a/b.mp3.part".
        File partial = new File(destination.getPath() + ".part");
        boolean complete = false;
        try {
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            int chunkSize = callback.getChunkSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                // With a chunk size of 100000, reports come at the first totals reaching 100000,
                // 200000 and so on, at most one per read; a chunk size of 0 reports after every
                // read.
                long nextReport = chunkSize;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (total >= nextReport) {
                        nextReport += chunkSize;
                        if (callback.onProgress(total)) {
                            // Stopping leaves complete false, so the partial file is deleted
                            // below.
                            return;
                        }
                    }
                }
                // Closed before the last report and the rename so that every byte is in the file;
                // closing again in finally does nothing.
                out.close();
                // The final total is always reported, even right after a chunk report, and the
                // callback can still stop here.
                if (callback.onProgress(total)) {
                    return;
                }
                // renameTo returns false rather than throwing, hence the explicit check.
                if (!partial.renameTo(destination)) {
                    throw new IOException("Unable to write " + destination);
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // Runs on every path, including a stop or an exception.
            connection.disconnect();
            if (!complete) {
                partial.delete();
            }
        }
    }
}
