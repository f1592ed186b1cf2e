package com.dev.app.malham.barrakat;

final class Audio492177$17 implements DialogCallback {
   final Audio492177 activity;
   final AudioItem item;

   Audio492177$17(Audio492177 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackData data) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      Audio492177.clearPendingTrack(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Null data clears the fields, so the previous track's artist, album and year are not shown.
      // The Shoutcast field is always cleared.
      if(data != null) {
         this.activity.trackInfoArtist = data.artist;
         this.activity.trackInfoAlbum = data.album;
         this.activity.trackInfoYear = data.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio492177.refreshTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      Audio492177.stopRefreshAnimation(this.activity);

      this.activity.showDialog(2);
   }
}
