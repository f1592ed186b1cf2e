/*
 * Fills the activity's track info fields for one AudioItem when a track info task finishes, then
 * shows dialog 2; the title and description always come from the item, never from the result.
 */
package com.dev.app.malham.barrakat;

final class Audio492164TrackInfoCallback implements TrackInfoTaskCallback {
	final Audio492164 outer;
	final AudioItem item;

	Audio492164TrackInfoCallback(Audio492164 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onPostExecute(TrackInfo trackInfo) {

		// Remove the "loading" dialog
		outer.removeDialog(3);

		// Clear our track info
		outer.clearTrackInfo();
		
		// Get the new track info
		outer.trackInfoTitle = item.title;		
		// A null result gives empty strings for artist, album and year instead of reading them
		// from the result.
		if (trackInfo == null) {
			outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
		} else {
			outer.trackInfoArtist = trackInfo.artist;
	        outer.trackInfoAlbum = trackInfo.album;
	        outer.trackInfoYear = trackInfo.year;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Update the dialog UI
		outer.loadTrackAlbumArt();
        outer.showingTrackInfo = true;
        outer.updateActionBar();
        outer.showDialog(2);
	}
}
