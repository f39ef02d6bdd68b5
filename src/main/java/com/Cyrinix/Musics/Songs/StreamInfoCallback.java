/*
 * Carries a RemoteInfoTask's results back to the activity for one item: metadata is shown as track
 * info, and an UNPARSABLE or FAILED response stores the uri in the activity's lastBadHtml.
 */
package com.Cyrinix.Musics.Songs;

final class StreamInfoCallback implements RemoteInfoTask.Listener {
    final Audio500526 activity;
    final AudioItem item;

    StreamInfoCallback(Audio500526 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onResponse(String uri, int code) {
        // Only UNPARSABLE and FAILED keep the uri; other codes are ignored.
        switch (code) {
            case RemoteInfoTask.UNPARSABLE:
            case RemoteInfoTask.FAILED:
                this.activity.lastBadHtml = uri;
                break;
        }
    }
}
