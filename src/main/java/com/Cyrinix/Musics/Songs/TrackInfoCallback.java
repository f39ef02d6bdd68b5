/*
 * Fills the activity's track-info fields for one item and swaps the loading dialog for the track
 * info dialog. Title and description come from the item; artist, album and year come from the
 * result; the shoutcast field is always blank.
 */
package com.Cyrinix.Musics.Songs;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio500526 activity;
    final AudioItem item;

    TrackInfoCallback(Audio500526 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio500526.DIALOG_LOADING_TRACK_INFO);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left as empty strings.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The views are updated and the flag set before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(Audio500526.DIALOG_TRACK_INFO);
    }
}
