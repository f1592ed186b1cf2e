/*
 * Completion handler for a track info task on one AudioItem in Audio492177. It removes dialog 3
 * and clears the pending track. It fills the track info fields from the item and from the
 * TrackInfo when there is one, then refreshes the views. Last it marks the info as showing, stops
 * the refresh animation and opens dialog 2.
 */
package com.dev.app.malham.barrakat;

final class Audio492177TrackInfoCallback implements TrackInfoTaskCallback {
   final Audio492177 activity;
   final AudioItem item;

   Audio492177TrackInfoCallback(Audio492177 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onPostExecute(TrackInfo data) {
      this.activity.removeDialog(3);
      this.activity.clearPendingTrack();
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year set to empty strings
      // rather than left from before.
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
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.stopRefreshAnimation();

      this.activity.showDialog(2);
   }
}
