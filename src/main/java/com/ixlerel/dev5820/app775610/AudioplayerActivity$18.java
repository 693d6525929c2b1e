/*
 * Fills the owning activity's info fields with the AudioItem's title and description only and
 * leaves artist, track title, album and extra empty. It then sets trackInfoShown and shows dialog
 * 2 after removing dialog 3. This matches the null-trackInfo path of the listener, except that
 * access$5500 runs before the fields are set.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerActivity$18 implements Runnable {
    final /* synthetic */ AudioplayerActivity owner;
    final /* synthetic */ AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioplayerActivity.access$5300(this.owner);
        AudioplayerActivity.access$5500(this.owner);
        this.owner.infoItemTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoTrackTitle = "";
        this.owner.infoAlbum = "";
        this.owner.infoExtra = "";
        this.owner.infoItemDescription = this.item.description;
        AudioplayerActivity.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
