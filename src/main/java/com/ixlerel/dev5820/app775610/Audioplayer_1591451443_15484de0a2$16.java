/*
 * Forwards stream metadata for one audio item to the activity through access$3300; on error it
 * keeps the message in streamErrorMessage only for codes -3 and -1, and ignores all other codes.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451443_15484de0a2$16 implements StreamInfoTask.ResultListener {
  final Audioplayer_1591451443_15484de0a2 outer;
  
  final AudioItem item;
  
  Audioplayer_1591451443_15484de0a2$16(Audioplayer_1591451443_15484de0a2 activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(StreamMetadata metadata) {
    Audioplayer_1591451443_15484de0a2.access$3300(this.outer, this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    if (code == -3 || code == -1)
      this.outer.streamErrorMessage = message; 
  }
}
