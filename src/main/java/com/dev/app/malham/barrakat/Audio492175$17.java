package com.dev.app.malham.barrakat;

final class Audio492175$17
  implements DialogCallback
{
  final Audio492175 this$0;
  final AudioItem val$editedItem;
  
  Audio492175$17(Audio492175 activity, AudioItem editedItem)
  {
    this.this$0 = activity;
    this.val$editedItem = editedItem;
  }
  
  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio492175.access$5300(this.this$0);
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
    Audio492175.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio492175.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
