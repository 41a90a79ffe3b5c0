/*
 * Alternative success handler given to TrackInfo.load that builds dialog 2 from the bound item
 * alone, without any lookup data.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750157_79d1247054_ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1581750157_79d1247054 owner;
  final AudioItem item;
  
  Audioplayer_1581750157_79d1247054_ShowTrackInfoRunnable(Audioplayer_1581750157_79d1247054 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback with no track info: only title and location are filled, and the rest are blanked so
    // earlier values don't remain.
    this.owner.removeDialog(3);
    Audioplayer_1581750157_79d1247054.clearTrackState(this.owner);
    // resetInfoDialog runs before the fields are set here, but after applyTrackInfo in the track
    // info callback.
    Audioplayer_1581750157_79d1247054.resetInfoDialog(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.path;
    Audioplayer_1581750157_79d1247054.applyTrackInfo(this.owner);
    // Set even though only title and location carry data.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
