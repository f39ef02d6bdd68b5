package com.Cyrinix.Musics.Songs;

/**
 * Fallback that shows dialog 2 with only the item's title and description; all other fields are
 * blanked.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio500526 this$0;
    final AudioItem val$item;

    TrackInfoErrorRunnable(Audio500526 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio500526.resetTrackInfo(this.this$0);
        Audio500526.prepareTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio500526.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
