/*
 * Drives the main activity under Robolectric and checks what it shows, what it shares and how it
 * reacts to menus, colours, rotation and stop/restart. Before each test it creates a TestHost,
 * builds and sets up the activity through a controller, then calls host.pump(). Helpers read
 * TextViews, take the next started ACTION_SEND intent, and call onContextItemSelected directly
 * with a menu item built from a group and an index. The last tests measure AspectRatioImageView
 * against a 600x400 drawable.
 */
package com.Cyrinix.Musics.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen, sharing, the options menu, colours, ads, rotation and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class Audio500526Test {
    private TestHost host;
    /**
     * Kept so tests can recreate, pause, stop and restart the same activity; after recreate the
     * activity field must be reloaded from controller.get(), since a new instance replaces the old
     * one.
     */
    private ActivityController<Audio500526> controller;
    private Audio500526 activity;

    @Before
    public void start() {
        host = new TestHost();
        controller = Robolectric.buildActivity(Audio500526.class).setup();
        activity = controller.get();
        host.pump();
    }

    private String text(View parent, int id) {
        return ((TextView)parent.findViewById(id)).getText().toString();
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so successive calls read
        // successive shares in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean contextItem(int group, int index) {
        // The index becomes the new item's id and the group its group id; the order is 0 and the
        // title is empty.
        return activity.onContextItemSelected(new RoboMenu(activity).add(group, index, 0, ""));
    }

    @Test
    public void startShowsTitleTracksAndIdlePlayerBar() {
        assertEquals("Songs", activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        String[] titles = { "Morning Tone", "Evening Tone", "Night Tone", "Dawn Tone" };
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // A measure and layout at 320x400 makes the RecyclerView attach its rows, so getChildAt
        // can reach all four titles below.
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.title));
        }
        assertEquals("A short A tone", text(list.getChildAt(0), R.id.description));
        View bar = activity.findViewById(R.id.music_controls);
        assertEquals("No track", text(bar, R.id.track_title));
        assertEquals("0:00", text(bar, R.id.time_current));
        assertEquals("0:00", text(bar, R.id.time_total));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shareSendsNowPlayingThenCurrentTrackThenAppLink() {
        // The share text changes with the player's history. Before anything plays it is the store
        // link. While a track plays it is the bar's track title. After stop it is still the last
        // track's title rather than the link.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to market://details?id=com.Cyrinix.Musics.Songs", shared());
        // Every data source reports 5000 ms duration and 0 ms preparation delay, so the clicked
        // track can get ready within the following host.pump().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Index 1 is the second row, "Evening Tone" in the order asserted by the first test.
        activity.onItemClick(1);
        host.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + text(activity.findViewById(R.id.music_controls), R.id.track_title), shared());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", shared());
    }

    @Test
    public void shareTrackFormatsTitleArtistAlbumYear() {
        // The item is taken from the adapter's playlist and edited in place, so the share action
        // of group 4 sees the new artist, album and year.
        AudioItem item = ((AudioListAdapter)((RecyclerView)activity.findViewById(R.id.recycler))
            .getAdapter()).playlist.getItem(1);
        // Each row holds artist, album, year and the expected text. Empty fields drop out together
        // with their comma: "", "", "1999" gives "Evening Tone (1999)". When all three are empty
        // the brackets go too.
        String[][] cases = {
            { "Ann", "Live", "1999", "Evening Tone (Ann, Live, 1999)" },
            { "", "Live", "1999", "Evening Tone (Live, 1999)" },
            { "", "", "1999", "Evening Tone (1999)" },
            { "Ann", "", "", "Evening Tone (Ann)" },
            { "", "", "", "Evening Tone" } };
        for (String[] c : cases) {
            item.artist = c[0];
            item.album = c[1];
            item.year = c[2];
            assertTrue(contextItem(4, 1));
            assertEquals("Listening to " + c[3], shared());
        }
        // Index 99 lies past the four tracks, so the action shows a toast instead of starting a
        // share.
        contextItem(4, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackWithoutPlaylistToasts() {
        // Unlike start(), no host.pump() follows this setup.
        Audio500526 fresh = Robolectric.buildActivity(Audio500526.class).setup().get();
        fresh.onContextItemSelected(new RoboMenu(fresh).add(4, 0, 0, ""));   // before the playlist arrives
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gotoCurrentTrackToasts() {
        // Nothing has been played in this test, so the action finds no current track.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barIsTintedFromToolbarThemeAndRecoloured() {
        ImageView play = (ImageView)activity.findViewById(R.id.play);
        // Bar icons are tinted with SRC_IN. Play is white, and the idle shuffle indicator uses the
        // contrast colour of the primary colour against white.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        int inactive = ThemeUtils.getContrastColor(activity.getResources().getColor(R.color.primary), Color.WHITE);
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN),
            ((ImageView)activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // A -1 argument leaves that colour unchanged. After (RED, -1) the play tint is still
        // white. After (-1, GREEN) the background is still RED and only the text turns green.
        activity.onColorsChanged(Color.RED, -1);
        View bar = activity.findViewById(R.id.music_controls);
        assertEquals(Color.RED, ((ColorDrawable)bar.getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        activity.onColorsChanged(-1, Color.GREEN);
        assertEquals(Color.RED, ((ColorDrawable)bar.getBackground()).getColor());
        assertEquals(Color.GREEN, ((TextView)activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void adBannerHiddenWhileAdsAreOff() {
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void rotationKeepsTrackInfoDialogAndRefreshAction() throws Exception {
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio500526/tone_a.wav");
        // Robolectric names a file-descriptor data source through this transform. Mapping it to
        // "asset@" plus the offset gives the asset's descriptor a stable key, so the artist
        // metadata registered below is found when the same asset is read.
        DataSource.setFileDescriptorTransform((d, offset) -> "asset@" + offset);
        addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        fd.close();
        // Group 6 with index 0 asks for the first track's info; the recreate that follows runs
        // before that info has been shown.
        contextItem(6, 0);
        controller.recreate();          // while "Getting track info..." shows
        host.pump();
        // The activity field is refreshed because recreate returns a new instance.
        activity = controller.get();
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Ann", text(shown, R.id.artist_text));

        controller.recreate();
        host.pump();
        activity = controller.get();
        View restored = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A second rotation must show the dialog again in a new window, with title, description
        // and artist restored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && restored != shown);
        assertEquals("Morning Tone", text(restored, R.id.title_text));
        assertEquals("A short A tone", text(restored, R.id.description_text));
        assertEquals("Ann", text(restored, R.id.artist_text));
        // After both recreations the refresh action is still in the options menu and the list
        // again holds four tracks.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(4, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshShowsProgressUntilExpanded() {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // While the refresh runs, the menu item holds an action view. After host.pump() that view
        // is cleared and the stored status is SAVED.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio500526_PlaylistManager.readStatus(activity));
    }

    @Test
    public void stopSavesAndRestartReloadsSavedOrExpandsExpanded() {
        final List<String> got = new ArrayList<>();
        // An intent matches only if the filter lists every category the intent carries, so
        // CATEGORY_DEFAULT is added to the filter.
        IntentFilter filter = new IntentFilter(Audio500526_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio500526_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy ".*_" strips everything up to the last underscore, so an action
                // ending "PLAYLIST_LOADED" is recorded as "LOADED".
                got.add(intent.getAction().replaceAll(".*_", ""));
            }
        }, filter);
        // The status is forced to EXPANDED through this preferences file and its STATUS key before
        // each stop.
        SharedPreferences status = activity.getSharedPreferences("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager", 0);
        status.edit().putString("STATUS", "EXPANDED").commit();
        // Stopping saves the playlist, so the forced EXPANDED becomes SAVED.
        controller.pause().stop();
        host.pump();
        assertEquals(PlaylistStatus.SAVED, Audio500526_PlaylistManager.readStatus(activity));
        // Restarting with SAVED status produces the LOADED broadcast.
        controller.restart().resume();
        host.pump();
        controller.pause().stop();
        // Forcing EXPANDED again after the second stop makes the next restart produce EXPANDED.
        // The list ends with exactly these two entries, so neither stop broadcasts either action.
        status.edit().putString("STATUS", "EXPANDED").commit();
        controller.restart().resume();
        host.pump();
        assertEquals(Arrays.asList("LOADED", "EXPANDED"), got);
    }

    /**
     * The width ratio and reference view are always set together. The 600x400 drawable gives a 3:2
     * ratio for every case.
     */
    private AspectRatioImageView image(String adjust, String widthRatio, String referenceView) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjust, adjust);
        if (null != widthRatio) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, referenceView);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    private String measure(View view, int width, int height) {
        // AT_MOST on both sides lets the view shrink one side to keep the drawable's ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewKeepsDrawableRatio() {
        // In a 300x300 box a width of 300 gives a height of 200. With height alone in a 300x200
        // box, a height of 200 gives a width of 300.
        assertEquals("300x200", measure(image("width|height", null, null), 300, 300));
        assertEquals("300x200", measure(image("width", null, null), 300, 300));
        assertEquals("300x200", measure(image("height", null, null), 300, 200));

        // The reference layout is the capped view's grandparent. Its 400 px layout width times the
        // 0.5 ratio caps the width at 200, and 200 * 400 / 600 = 133.3, stored as 133.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        reference.addView(parent);
        AspectRatioImageView capped = image("width|height", "0.5", "@id/recycler");
        parent.addView(capped);
        assertEquals("200x133", measure(capped, 300, 300));

        // no ancestor up to the window's root has the id: no cap
        AspectRatioImageView uncapped = image("width|height", "0.5", "@id/stop");
        ((ViewGroup)activity.findViewById(android.R.id.content)).addView(uncapped);
        assertEquals("300x200", measure(uncapped, 300, 300));
    }
}
