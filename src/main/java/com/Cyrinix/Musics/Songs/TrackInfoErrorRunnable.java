package com.Cyrinix.Musics.Songs;

/**
 * Fallback that shows the track info dialog with only the item's title and description; all other
 * fields are blanked.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio500526 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio500526 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Closes the loading dialog before the track info dialog is shown.
        this.activity.removeDialog(Audio500526.DIALOG_LOADING_TRACK_INFO);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio500526.DIALOG_TRACK_INFO);
    }
}
