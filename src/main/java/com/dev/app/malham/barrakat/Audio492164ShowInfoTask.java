package com.dev.app.malham.barrakat;

/**
 * Opens dialog 2 with only the item's own title and description; artist, album and year stay
 * empty.
 */
final class Audio492164ShowInfoTask implements Runnable {
	final Audio492164 outer;
	final AudioItem item;

	 Audio492164ShowInfoTask(Audio492164 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {

		// Remove the "loading" dialog
		outer.removeDialog(3);

		// Clear our track info
		outer.clearTrackInfo();
		// This runs before showingTrackInfo is set to true below, unlike the TrackInfo callback
		// path.
		outer.updateActionBar();
		
		// Get the new track info
		outer.trackInfoTitle = item.title;		
		outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Update the dialog UI
		outer.loadTrackAlbumArt();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
