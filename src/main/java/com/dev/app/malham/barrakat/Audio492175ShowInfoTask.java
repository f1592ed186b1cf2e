package com.dev.app.malham.barrakat;

final class Audio492175ShowInfoTask
  implements Runnable
{
  final Audio492175 this$0;
  final AudioItem val$editedItem;
  
  Audio492175ShowInfoTask(Audio492175 activity, AudioItem editedItem)
  {
    this.this$0 = activity;
    this.val$editedItem = editedItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.updateActionBar();
    this.this$0.trackInfoTitle = this.val$editedItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$editedItem.description;
    this.this$0.loadTrackAlbumArt();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
