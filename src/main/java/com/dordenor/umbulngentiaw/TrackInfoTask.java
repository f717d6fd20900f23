package com.dordenor.umbulngentiaw;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Retrieves the information about an audio track in the background and
 * hands it to a listener on the main thread.  A cancelled task hands on
 * nothing.
 *
 * @param  <Params>         what the task is run with
 */
public abstract class TrackInfoTask<Params>
        extends AsyncTask<Params, Void, AudioItem>
        {
    /**
     * Receives the retrieved track and its Shoutcast metadata
     * (ShoutcastMetadata.empty() when there is none).
     */
    public interface MetadataListener
        {
        void setMetadata(AudioItem item, ShoutcastMetadata metadata);
        }

    private final MetadataListener
        listener;

    /*
     * Set by doInBackground of a task that reads Shoutcast metadata.
     */
    protected ShoutcastMetadata
        metadata
            = ShoutcastMetadata.empty();

    protected TrackInfoTask(MetadataListener listener)
        {
        this.listener = listener;
        }

    @Override
    protected void onPostExecute(AudioItem item)
        {
        if (listener != null)
            listener.setMetadata(item, metadata);
        }

    /**
     * Reads the title, artist, album and year of the source that the
     * retriever was given; a source that cannot be read gives an item
     * without them.
     *
     * @param  retriever        retriever whose data source is to be set
     *
     * @param  source           sets the retriever's data source
     *
     * @return  the item read
     */
    static AudioItem readMetadata(
            MediaMetadataRetriever retriever,
            Runnable               source)
        {
        AudioItem item = new AudioItem();
        try {
            source.run();
            item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            }
        catch (RuntimeException ex)
            {
            ex.printStackTrace();
            }
        finally
            {
            try {
                retriever.release();
                }
            catch (Exception ex)
                {
                // nothing more to free
                }
            }
        return item;
        }
    } // end public abstract class TrackInfoTask
