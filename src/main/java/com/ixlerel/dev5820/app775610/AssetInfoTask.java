package com.ixlerel.dev5820.app775610;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file bundled in the app's assets and hands them on as an
 * {@link AssetInfo}, or null when it can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AssetInfo> {

    public AssetInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected AssetInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor file = files[0];
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new AssetInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(AssetInfo assetInfo) {
        listener.onPostExecute(assetInfo);
    }
}
