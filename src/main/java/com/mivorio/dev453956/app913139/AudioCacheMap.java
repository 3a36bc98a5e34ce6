package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by episode URL. Every status change and every saved seek
 * position is reported to the status listener. It is read and written from worker threads too.
 */
public class AudioCacheMap {
    private static final int FILE_VERSION = 1;

    /** Shared empty map; never used as a live map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * The map takes no null keys: the readers check for null first, and the setters throw
     * NullPointerException on a null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // An unknown or null key yields CacheItem.empty(), so reading never adds an entry.
        return item == null ? CacheItem.empty() : item;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public int progressOf(String key) {
        return getItem(key).progress;
    }

    /**
     * With putIfAbsent, two threads that create the same key both end up with the one stored item.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    public void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        // The listener is called even when only the position changes, with the status the entry
        // already has.
        changed(key, item.status);
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        CacheItem item = entry(key);
        item.progress = progress;
        item.status = status;
        changed(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        changed(key, status);
    }

    private void changed(String key, CacheItem.CacheStatus status) {
        // The volatile field is read once, so it cannot become null between the check and the
        // call.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * setKeep and setPath do not notify the status listener.
     */
    public void setKeep(String key, boolean keep) {
        entry(key).cached = keep;
    }

    public void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** A file in the cache folder named after the URL's last segment, prefixed so that keys never share a file. */
    public String buildPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "episode";
        }
        // For example, ".../ep1.mp3" becomes "<hex hashCode>_ep1.mp3". A URL with no last segment,
        // such as a bare host, uses "episode".
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Takes the entries of other; on a shared key, the other entry wins when its status is set. */
    public void absorb(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // A NONE entry never replaces an existing one. The CacheItem objects are shared with
            // other, not copied, and no listener is told.
            if (!items.containsKey(entry.getKey()) || entry.getValue().status != CacheItem.CacheStatus.NONE) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the map to the app's private file, replacing the old file only once the new one is complete. */
    void writeTo(Context context, String filename) throws IOException {
        String temporaryName = filename + ".tmp";
        // Writing to a temporary file first leaves the previous file intact if the write fails
        // partway.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temporaryName, Context.MODE_PRIVATE)));
        try {
            // The field order here must match readFrom exactly; change FILE_VERSION whenever the
            // layout changes.
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each string goes through writeUTF, so it must fit in 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        // If the rename fails, the old file stays and the temporary file is left behind.
        if (!context.getFileStreamPath(temporaryName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * Reads a map written by writeTo. A missing file throws FileNotFoundException. A download that
     * was running when the file was written is queued again.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A file of another version throws IOException, not FileNotFoundException, so the
            // loader reports ERROR.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            // Entries are put straight into items, so loading calls no listener, and the new map
            // has none.
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = statusNamed(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    /**
     * An unknown name becomes NONE. DOWNLOADING becomes QUEUED, since no download is running after
     * a reload.
     */
    private static CacheItem.CacheStatus statusNamed(String name) {
        for (CacheItem.CacheStatus status : CacheItem.CacheStatus.values()) {
            if (status.name().equals(name)) {
                return status == CacheItem.CacheStatus.DOWNLOADING ? CacheItem.CacheStatus.QUEUED : status;
            }
        }
        return CacheItem.CacheStatus.NONE;
    }
}
