/*
 * Listens for stream metadata loaded for one AudioItem. Each result is handed to the owning
 * AudioplayerActivity together with that item. A status of -1 or -3 stores the url in the
 * activity's failedUrl, and other codes leave it unchanged.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerActivity$16 implements StreamMetadataLoader.ResultListener {
    final /* synthetic */ AudioplayerActivity owner;
    final /* synthetic */ AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        AudioplayerActivity.access$3300(this.owner, this.item, streamMetadata);
    }

    @Override
    public final void onStatus(String url, int resultCode) {
        if (resultCode == -1 || resultCode == -3) {
            this.owner.failedUrl = url;
        }
    }
}
