/*
 * Receives the result of a ShoutcastInfoTask lookup for one item. A loaded TrackInfo goes to the
 * activity's showTrackInfoDialog, and an error may record the failing url.
 */
package com.dev.app.malham.barrakat;

final class Audio492175FileListener
  implements ShoutcastInfoTask.FileResultListener
{
  final Audio492175 activity;
  final AudioItem item;
  
  Audio492175FileListener(Audio492175 activity, AudioItem editedItem)
  {
    this.activity = activity;
    this.item = editedItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    this.activity.showTrackInfoDialog(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // only errors -3 and -1 keep the url
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    // Each matching error overwrites lastBadHtml, so it holds the url of the most recent -3 or -1
    // error.
    this.activity.lastBadHtml = url;
  }
}
