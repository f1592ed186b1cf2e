package com.dev.app.malham.barrakat;

final class Audio492174$17 implements DialogCallback
{
    final Audio492174 outer;
    final AudioItem item;

    Audio492174$17(final Audio492174 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }

    /**
     * trackInfo may be null. The info fields are then set to empty strings so nothing from a
     * previously shown item remains.
     */
    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio492174.access$5300(this.outer);

        this.outer.infoTitle = this.item.title;

        if (trackInfo != null) {
            this.outer.infoAuthor = trackInfo.author;
            this.outer.infoSource = trackInfo.source;
            this.outer.infoDetails = trackInfo.details;
        }

        else {
            this.outer.infoAuthor = "";
            this.outer.infoSource = "";
            this.outer.infoDetails = "";
        }

        this.outer.infoExtra = "";
        this.outer.infoFileName = this.item.fileName;

        Audio492174.access$5100(outer);
        outer.trackInfoShown = true;
        Audio492174.access$5500(outer);

        // Dialog 3 has already been removed above, before dialog 2 opens.
        this.outer.showDialog(2);
    }
}
