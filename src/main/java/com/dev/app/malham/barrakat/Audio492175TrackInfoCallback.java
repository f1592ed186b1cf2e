/*
 * Closes dialog 3, fills the activity's track info fields for one item from a lookup result, and
 * opens dialog 2.
 */
package com.dev.app.malham.barrakat;

final class Audio492175TrackInfoCallback
  implements TrackInfoTaskCallback
{
  final Audio492175 activity;
  final AudioItem item;
  
  Audio492175TrackInfoCallback(Audio492175 activity, AudioItem editedItem)
  {
    this.activity = activity;
    this.item = editedItem;
  }
  
  @Override
  public final void onPostExecute(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // trackInfo may be null. Artist, album and year then become empty strings instead of keeping a
    // previous item's values.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Both branches clear the Shoutcast field. The title and description always come from the
    // item, never from the result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.loadTrackAlbumArt();
    this.activity.showingTrackInfo = true;
    this.activity.updateActionBar();
    this.activity.showDialog(2);
  }
}
