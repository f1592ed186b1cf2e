package com.dev.app.malham.barrakat;

import com.dev.app.malham.barrakat.TrackLocator.FileResultListener;

/**
 * Receives lookup results for a single item of the outer screen.
 */
final class Audio492174$16 implements FileResultListener
{
    final Audio492174 outer;
    final AudioItem item;

    Audio492174$16(final Audio492174 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        Audio492174.access$3300(this.outer, this.item, trackInfo2);
    }

    @Override
    public final void onFileFound(final String filePath, final int fileFoundFrom) {
        // Only sources -3 and -1 record the path. Any other source leaves foundFilePath with its
        // previous value.
        switch (fileFoundFrom) {
            case -3:
            case -1: {
                this.outer.foundFilePath = filePath;
                return;
            }
        }
    }
}
