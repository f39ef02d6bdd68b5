/*
 * Starts the app the way a launcher does and prints what its screen shows. It asks the package
 * manager for this package's launch intent, loads the activity class that intent names, and sets
 * it up with that intent. Then it prints the action bar title, each attached list row and the
 * player bar, and draws the window into a PNG under target.
 */
package com.Cyrinix.Musics.Songs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test; the README's test command does not run it): launches the manifest's
 * launcher activity the way Android does, with TestHost doing the host's part, prints what the
 * screen shows and saves a PNG of the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestHost host = new TestHost();
        // The class comes from the resolved launch intent, so the activity started is whichever
        // one the manifest marks as launcher, not a fixed class.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // No view is read until host.pump() has run after setup.
        host.pump();

        System.out.println("Title: " + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has attached as children are printed, which can be fewer than
        // the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.title) + " | " + text(row, R.id.description));
        }
        // The label comes from visibility alone: a play view that is invisible or gone reads as
        // "Pause".
        System.out.println("Player: " + text(activity, R.id.track_title) + " | " + text(activity, R.id.time_current)
            + " / " + text(activity, R.id.time_total) + " | "
            + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause") + " button");

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static String text(Object parent, int id) {
        // The parent must be an Activity or a View and the found view a TextView, or a cast fails;
        // a null text prints as "null".
        View view = (parent instanceof Activity) ? ((Activity)parent).findViewById(id) : ((View)parent).findViewById(id);
        return String.valueOf(((TextView)view).getText());
    }
}
