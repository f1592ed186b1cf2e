package com.dev.app.malham.barrakat;

final class Audio492175$18
  implements Runnable
{
  final Audio492175 this$0;
  final AudioItem val$editedItem;
  
  Audio492175$18(Audio492175 activity, AudioItem editedItem)
  {
    this.this$0 = activity;
    this.val$editedItem = editedItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio492175.access$5300(this.this$0);
    Audio492175.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$editedItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$editedItem.description;
    Audio492175.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
