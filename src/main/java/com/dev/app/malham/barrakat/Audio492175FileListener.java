package com.dev.app.malham.barrakat;

final class Audio492175FileListener
  implements ShoutcastInfoTask.FileResultListener
{
  final Audio492175 this$0;
  final AudioItem val$editedItem;
  
  Audio492175FileListener(Audio492175 activity, AudioItem editedItem)
  {
    this.this$0 = activity;
    this.val$editedItem = editedItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    this.this$0.showTrackInfoDialog(this.val$editedItem, trackInfo);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // only errors -3 and -1 keep the url
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    this.this$0.lastBadHtml = url;
  }
}
