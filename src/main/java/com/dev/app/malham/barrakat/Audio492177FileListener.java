package com.dev.app.malham.barrakat;

final class Audio492177FileListener implements ShoutcastInfoTask.FileResultListener {
   final Audio492177 activity;
   final AudioItem item;

   Audio492177FileListener(Audio492177 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only codes -3 and -1 keep the stream url. Any other code leaves lastBadHtml unchanged.
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = url;
      }

   }
}
