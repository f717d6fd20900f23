package com.dordenor.umbulngentiaw;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio track in the app's assets, run with the
 * track's AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask
        extends TrackInfoTask<AssetFileDescriptor>
        {
    public AssetInfoTask(MetadataListener listener)
        {
        super(listener);
        }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files)
        {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AudioItem item = readMetadata(retriever, () -> retriever.setDataSource(
                file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        try {
            file.close();
            }
        catch (IOException ex)
            {
            ex.printStackTrace();
            }
        return item;
        }
    } // end public class AssetInfoTask
