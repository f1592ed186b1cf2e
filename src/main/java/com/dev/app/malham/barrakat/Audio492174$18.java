package com.dev.app.malham.barrakat;

final class Audio492174$18 implements Runnable
{
    final Audio492174 outer;
    final AudioItem item;

    Audio492174$18(final Audio492174 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }

    /**
     * Fallback that opens dialog 2 with only the item's title and file name, every other field
     * empty. Here access$5500 runs before the fields are set.
     */
    @Override public final void run() {
        this.outer.removeDialog(3);
        Audio492174.access$5300(this.outer);
        Audio492174.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoAuthor = "";
        this.outer.infoSource = "";
        this.outer.infoDetails = "";
        this.outer.infoExtra = "";
        this.outer.infoFileName = this.item.fileName;

        Audio492174.access$5100(outer);
        outer.trackInfoShown = true;

        this.outer.showDialog(2);
    }
}
