package com.mivorio.dev453956.app913139;

/** What a SHOUTcast server tells of its stream in its 7.html page. */
public class StreamMetadata {
    /**
     * A single instance is shared by every empty() caller, and its fields are public. Writing to
     * it changes all of them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Not 0 while the stream is on the air. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The body of 7.html: current,status,peak,max,unique,bitrate,song title (which may hold commas). */
    static StreamMetadata parse(String body) {
        // The limit of 7 keeps commas in the title inside the last field. For example,
        // "12,1,30,100,9,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = body.split(",", 7);
        StreamMetadata metadata = new StreamMetadata();
        // Fewer than six fields, or a field that is not a number, throws. Callers must catch this.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.serverStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}
