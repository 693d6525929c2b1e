/*
 * Receives track info for one AudioItem and fills the owning activity's info fields, then shows
 * dialog 2. It first removes dialog 3, then takes the title and description from the item and the
 * artist, track title and album from trackInfo. A null trackInfo sets those three to empty strings
 * rather than null, and infoExtra is cleared in both cases.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final /* synthetic */ AudioplayerActivity owner;
    final /* synthetic */ AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        AudioplayerActivity.access$5300(this.owner);
        this.owner.infoItemTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoTrackTitle = trackInfo.title;
            this.owner.infoAlbum = trackInfo.album;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoTrackTitle = "";
            this.owner.infoAlbum = "";
        }
        this.owner.infoExtra = "";
        this.owner.infoItemDescription = this.item.description;
        AudioplayerActivity.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        AudioplayerActivity.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
