/*
 * Opens dialog 2 for one item without any track details: it keeps only the item's title and
 * location and blanks the artist, title, album and comment. Unlike the listener in $17, it calls
 * access$5500 before setting the fields rather than after trackInfoReady.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451443_15484de0a2$18 implements Runnable {
  final Audioplayer_1591451443_15484de0a2 outer;
  
  final AudioItem item;
  
  Audioplayer_1591451443_15484de0a2$18(Audioplayer_1591451443_15484de0a2 activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audioplayer_1591451443_15484de0a2.access$5300(this.outer);
    Audioplayer_1591451443_15484de0a2.access$5500(this.outer);
    this.outer.trackInfoName = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoTitle = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoComment = "";
    this.outer.trackInfoLocation = this.item.location;
    Audioplayer_1591451443_15484de0a2.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
