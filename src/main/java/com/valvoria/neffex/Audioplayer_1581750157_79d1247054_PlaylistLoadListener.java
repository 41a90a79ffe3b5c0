/*
 * Returns one playlist load's outcome to the owning activity: a result goes to the static
 * handlePlaylistResult with the bound item, and a qualifying error leaves its message in
 * lastErrorMessage, which handlePlaylistResult then passes to playEntries with a result.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750157_79d1247054_PlaylistLoadListener
  implements PlaylistLoader.PlaylistLoadCallback
{
  final Audioplayer_1581750157_79d1247054 owner;
  final AudioItem item;
  
  Audioplayer_1581750157_79d1247054_PlaylistLoadListener(Audioplayer_1581750157_79d1247054 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(PlaylistResult result)
  {
    Audioplayer_1581750157_79d1247054.handlePlaylistResult(this.owner, this.item, result);
  }
  
  /**
   * Only codes -3 and -1 record the message; other errors are ignored.
   */
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.owner.lastErrorMessage = message;
    }
  }
}
