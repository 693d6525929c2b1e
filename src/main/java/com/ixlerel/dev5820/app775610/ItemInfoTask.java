package com.ixlerel.dev5820.app775610;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file and hands them on as an {@link AssetInfo}, or null when
 * the file can't be read.
 */
public class ItemInfoTask extends TrackInfoTask<String, AssetInfo> {

    public ItemInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected AssetInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new AssetInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing to free.
            }
        }
    }

    @Override
    protected void onPostExecute(AssetInfo assetInfo) {
        listener.onPostExecute(assetInfo);
    }
}
