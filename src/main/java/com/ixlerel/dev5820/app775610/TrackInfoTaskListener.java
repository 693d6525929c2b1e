package com.ixlerel.dev5820.app775610;

/**
 * Receives the result of a track-info task on the main thread; a null result means the lookup
 * failed. Each task calls the one {@code onPostExecute} that matches its result.
 */
public interface TrackInfoTaskListener {

    void onPreExecute();

    void onPostExecute(ShoutcastInfo shoutcastInfo);

    void onPostExecute(AssetInfo assetInfo);

    void onPostExecute(StreamInfo streamInfo);
}
