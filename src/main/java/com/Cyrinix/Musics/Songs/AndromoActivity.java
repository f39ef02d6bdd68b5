package com.Cyrinix.Musics.Songs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content layout that the subclass names and holds the
 * hooks the subclass fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A value computed once and kept. */
    static class CachedBoolean {
        boolean computed;
        boolean value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
    }

    protected abstract void setContentLayout();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    // The colours of the activity's bars changed; -1 keeps a colour.
    protected void onColorsChanged(int backgroundColor, int tintColor) {
    }

    public void refreshAds() {
    }

    // Ends onCreateOptionsMenu: the menu shows.
    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
