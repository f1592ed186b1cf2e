package com.dev.app.malham.barrakat;

final class Audio492177$16 implements HtmlFetchTask.LoadCallback {
   final Audio492177 activity;
   final AudioItem item;

   Audio492177$16(Audio492177 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      Audio492177.showTrackInfo(this.activity, this.item, info);
   }

   @Override
   public final void onHtmlFetched(String html, int code) {
      // Only codes -3 and -1 keep the page. Any other code leaves lastFetchedHtml unchanged.
      if(code == -3 || code == -1) {
         this.activity.lastFetchedHtml = html;
      }

   }
}
