package com.Cyrinix.Musics.Songs;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Audio500526 with one test track, and that track's context menu. */
final class TrackMenu {
    /** The activity with the playlist of one track "Song" ("About it") at uri of type. */
    static ActivityController<Audio500526> start(TestHost host, String uri, String type) {
        ActivityController<Audio500526> controller = Robolectric.buildActivity(Audio500526.class).setup();
        host.pump();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio500526/test";
        builder.setTracks(new String[]{ uri }, new String[]{ "Song" }, new String[]{ "About it" },
            new String[]{ type });
        ReflectionHelpers.setField(controller.get(), "playlist", builder.build());
        return controller;
    }

    /** Chooses the item of group for the track; false when the menu doesn't offer it. */
    static boolean choose(Audio500526 activity, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }
}
