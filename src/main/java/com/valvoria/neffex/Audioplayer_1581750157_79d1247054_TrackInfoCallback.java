/*
 * Turns a lookup result for one item into the owner's six info fields, hands them to
 * applyTrackInfo, sets showingTrackInfo and shows dialog 2; title and location always come from
 * the item, and artist, album and genre come from trackInfo when it is non-null.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750157_79d1247054_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1581750157_79d1247054 owner;
  final AudioItem item;
  
  Audioplayer_1581750157_79d1247054_TrackInfoCallback(Audioplayer_1581750157_79d1247054 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, and every info field is set before showDialog(2).
    this.owner.removeDialog(3);
    Audioplayer_1581750157_79d1247054.clearTrackState(this.owner);
    this.owner.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    }
    else
    {
      // Without track info, artist, album and genre are blanked, and comment always is, so values
      // from an earlier track never remain.
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    // Location is the item's path on both branches, the same path loadTrackInfo gave to the
    // lookup.
    this.owner.infoLocation = this.item.path;
    Audioplayer_1581750157_79d1247054.applyTrackInfo(this.owner);
    this.owner.showingTrackInfo = true;
    // Comes after applyTrackInfo and the flag here, the reverse of the fallback runnable's order.
    Audioplayer_1581750157_79d1247054.resetInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
