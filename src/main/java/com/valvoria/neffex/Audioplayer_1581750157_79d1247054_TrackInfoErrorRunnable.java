/*
 * Failure handler passed to TrackInfo.load; it holds only the owner, needs no item, and always
 * removes dialog 3 before the long toast appears.
 */
package com.valvoria.neffex;

import android.widget.Toast;

final class Audioplayer_1581750157_79d1247054_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1581750157_79d1247054 owner;
  
  Audioplayer_1581750157_79d1247054_TrackInfoErrorRunnable(Audioplayer_1581750157_79d1247054 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The info fields are left unchanged.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
