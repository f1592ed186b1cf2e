package com.dev.app.malham.barrakat;

final class Audio492175TrackInfoCallback
  implements TrackInfoTaskCallback
{
  final Audio492175 this$0;
  final AudioItem val$editedItem;
  
  Audio492175TrackInfoCallback(Audio492175 activity, AudioItem editedItem)
  {
    this.this$0 = activity;
    this.val$editedItem = editedItem;
  }
  
  @Override
  public final void onPostExecute(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$editedItem.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$editedItem.description;
    this.this$0.loadTrackAlbumArt();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateActionBar();
    this.this$0.showDialog(2);
  }
}
