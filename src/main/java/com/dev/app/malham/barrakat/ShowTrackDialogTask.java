package com.dev.app.malham.barrakat;

final class ShowTrackDialogTask implements Runnable {
    final Audio492170 activity;
    AudioItem item;

    public ShowTrackDialogTask(Audio492170 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio492170.access$5300(activity);
        // Same field setup as TrackInfoDialogCallback without track info, but here access$5500
        // runs before the fields are set.
        Audio492170.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDescription = "";
        activity.trackComment = "";
        activity.trackFileName = item.fileName;
        Audio492170.access$5100(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
