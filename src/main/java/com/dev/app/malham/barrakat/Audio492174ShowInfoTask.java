package com.dev.app.malham.barrakat;

final class Audio492174ShowInfoTask implements Runnable
{
    final Audio492174 outer;
    final AudioItem item;

    Audio492174ShowInfoTask(final Audio492174 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }

    /**
     * Fallback that opens dialog 2 with only the item's title and description, every other field
     * empty. Here updateActionBar runs before the fields are set.
     */
    @Override public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.updateActionBar();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        outer.loadTrackAlbumArt();
        outer.showingTrackInfo = true;

        this.outer.showDialog(2);
    }
}
