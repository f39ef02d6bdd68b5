package com.Cyrinix.Musics.Songs;

/**
 * Forwards remote metadata for the captured item to the activity's track-info display.
 */
final class Audio500526$16 implements RemoteInfoTask.Listener {
    final Audio500526 this$0;
    final AudioItem val$item;

    Audio500526$16(Audio500526 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        Audio500526.showTrackInfo(this.this$0, this.val$item, streammetadata);
    }

    @Override
    public final void onResponse(java.lang.String s, int i) {
        // Only codes -3 and -1 keep the response text; other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = s;
                break;
        }
    }
}
