/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained; a duration of 1
 * equals Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591451443_15484de0a2$19 implements Runnable {
  final Audioplayer_1591451443_15484de0a2 outer;
  
  Audioplayer_1591451443_15484de0a2$19(Audioplayer_1591451443_15484de0a2 activity) {
    this.outer = activity;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
