/*
 * Points the tag-reading task's metadata retriever at a bundled track, which arrives as an asset
 * file descriptor.
 */
package com.mivorio.dev453956.app913139;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. */
public class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
        try {
            // The start offset and length are passed because the descriptor can cover more than
            // the track, as it does for an asset stored inside the package file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            // This runs in finally, so the descriptor is closed whether or not the retriever
            // accepts it.
            descriptor.close();
        }
    }
}
