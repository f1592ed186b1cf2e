package com.dev.app.malham.barrakat;

final class Audio492177$18 implements Runnable {
   final Audio492177 activity;
   final AudioItem item;

   Audio492177$18(Audio492177 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // The same result as a null TrackData in the dialog callback. The fields are cleared so
      // details from a previous track do not remain.
      this.activity.removeDialog(3);
      Audio492177.clearPendingTrack(this.activity);
      Audio492177.stopRefreshAnimation(this.activity);

      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio492177.refreshTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
