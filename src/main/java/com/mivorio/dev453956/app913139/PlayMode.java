package com.mivorio.dev453956.app913139;

/** How an episode plays by default: streamed from its URL, or downloaded first and played from the file. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
