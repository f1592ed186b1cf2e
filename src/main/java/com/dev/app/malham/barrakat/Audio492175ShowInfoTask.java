/*
 * Opens dialog 2 for one item with only its title and description. Artist, album, year and
 * Shoutcast fields are set to empty strings so nothing from a previous item remains.
 */
package com.dev.app.malham.barrakat;

final class Audio492175ShowInfoTask
  implements Runnable
{
  final Audio492175 activity;
  final AudioItem item;
  
  Audio492175ShowInfoTask(Audio492175 activity, AudioItem editedItem)
  {
    this.activity = activity;
    this.item = editedItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // updateActionBar runs here before the fields are set, while the track info callback calls it
    // after them.
    this.activity.updateActionBar();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.loadTrackAlbumArt();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
