package com.dordenor.umbulngentiaw;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of an audio track in a file or at a remote URL, run
 * with the file's path or the URL.
 */
public class FileInfoTask
        extends TrackInfoTask<String>
        {
    public FileInfoTask(MetadataListener listener)
        {
        super(listener);
        }

    @Override
    protected AudioItem doInBackground(String... sources)
        {
        final String source = sources[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return readMetadata(retriever, () ->
            {
            // A path names a file; a URL is read through its scheme.
            if (source.contains("://"))
                retriever.setDataSource(source, new HashMap<String, String>());
            else
                retriever.setDataSource(source);
            });
        }
    } // end public class FileInfoTask
