package com.mivorio.dev453956.app913139;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Fetches information about a track off the main thread and hands it to its listener on the main thread. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** Reads a track's title, album, artist and year tags; all are null when the track can't be read. */
    abstract static class TagTask<P> extends TrackInfoTask<P, String[]> {
        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

        /**
         * Only the first source is read.
         */
        @Override
        @SafeVarargs
        protected final String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                return new String[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (IOException | RuntimeException e) {
                // Four nulls keep the array length at 4, which onPostExecute indexes without
                // checks.
                return new String[4];
            } finally {
                try {
                    // The retriever is released on every path, including failures.
                    retriever.release();
                } catch (IOException e) {
                    // nothing is left to release
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // The listener runs on the main thread.
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
