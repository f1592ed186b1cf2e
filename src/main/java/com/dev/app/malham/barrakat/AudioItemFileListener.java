package com.dev.app.malham.barrakat;

final class AudioItemFileListener implements FileLookup.FileResultListener {
    final AudioItem item;
    final Audio492170 activity;

    public AudioItemFileListener(Audio492170 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(String dirPath, int result) {
        // Only results -3 and -1 record the directory path on the activity; other results are
        // ignored.
        switch(result){
            case -3:
            case -1:
                activity.dirPath = dirPath;
        }
        return;
    }

    @Override
    public final void onFileInfo(FileInfo fileInfo) {
        // Passes the file info to the activity together with the item it was looked up for.
        Audio492170.access$3300(activity, item, fileInfo);
        return;
    }
}
