package com.dev.app.malham.barrakat;

final class Audio492177ShowInfoTask implements Runnable {
   final Audio492177 activity;
   final AudioItem item;

   Audio492177ShowInfoTask(Audio492177 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // The same result as a null TrackInfo in the dialog callback. The fields are cleared so
      // details from a previous track do not remain.
      this.activity.removeDialog(3);
      this.activity.clearPendingTrack();
      this.activity.stopRefreshAnimation();

      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
