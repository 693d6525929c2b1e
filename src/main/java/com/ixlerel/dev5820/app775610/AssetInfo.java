package com.ixlerel.dev5820.app775610;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, each null when the file has none.
 */
public class AssetInfo {

    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    AssetInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
