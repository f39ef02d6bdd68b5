package com.Cyrinix.Musics.Songs;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio500526 this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audio500526 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audio500526.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Track info may be null; artist, album and year are then blanked so that values from an
        // earlier item do not remain.
        if(trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio500526.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields are filled, unlike the fallback path, which
        // prepares them first.
        Audio500526.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
