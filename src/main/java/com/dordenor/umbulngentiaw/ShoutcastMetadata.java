package com.dordenor.umbulngentiaw;

/**
 * The status of a Shoutcast station, as its status page (7.html) reports it.
 */
public class ShoutcastMetadata
        {
    /*
     * Stands for "no metadata"; callers compare against it by identity.
     */
    private static final ShoutcastMetadata
        EMPTY
            = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * Stream status: 1 when the station is online, 0 when it is offline.
     */
    public final int
        status;

    public final int
        currentListeners,
        uniqueListeners,
        peakListeners,
        maxListeners,
        bitrate;

    private final String
        songTitle;

    public ShoutcastMetadata(
            int    currentListeners,
            int    status,
            int    peakListeners,
            int    maxListeners,
            int    uniqueListeners,
            int    bitrate,
            String songTitle)
        {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        }

    /**
     * @return  the shared value that stands for missing metadata
     */
    public static ShoutcastMetadata empty()
        {
        return EMPTY;
        }

    /**
     * @return  the title of the song now playing, "" when none
     */
    public String getSongTitle()
        {
        return songTitle;
        }
    } // end public class ShoutcastMetadata
