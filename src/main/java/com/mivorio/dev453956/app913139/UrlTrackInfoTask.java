package com.mivorio.dev453956.app913139;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on the web. */
public class UrlTrackInfoTask extends TrackInfoTask.TagTask<String> {

    public UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The map holds no extra request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
