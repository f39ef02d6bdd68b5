package com.Cyrinix.Musics.Songs;

/**
 * Forwards remote metadata for the captured item to the activity's track-info display.
 */
final class StreamInfoCallback implements RemoteInfoTask.Listener {
    final Audio500526 this$0;
    final AudioItem val$item;

    StreamInfoCallback(Audio500526 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        this.this$0.showTrackInfo(this.val$item, streammetadata);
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
