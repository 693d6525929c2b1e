/*
 * Fills the activity's trackInfo fields for one audio item and then shows dialog 2. Dialog 3 is
 * removed first, the name and location come from the item, and the artist, title and album come
 * from the result.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451443_15484de0a2$17 implements TrackInfoListener {
  final Audioplayer_1591451443_15484de0a2 outer;
  
  final AudioItem item;
  
  Audioplayer_1591451443_15484de0a2$17(Audioplayer_1591451443_15484de0a2 activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audioplayer_1591451443_15484de0a2.access$5300(this.outer);
    this.outer.trackInfoName = this.item.title;
    // A null result still opens the dialog, with the artist, title and album left blank; the
    // comment is always blank.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoTitle = trackInfo.title;
      this.outer.trackInfoAlbum = trackInfo.album;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoTitle = "";
      this.outer.trackInfoAlbum = "";
    } 
    this.outer.trackInfoComment = "";
    this.outer.trackInfoLocation = this.item.location;
    Audioplayer_1591451443_15484de0a2.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    Audioplayer_1591451443_15484de0a2.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
