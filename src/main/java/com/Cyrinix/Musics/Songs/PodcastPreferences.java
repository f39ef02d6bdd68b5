package com.Cyrinix.Musics.Songs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings stored in the app's default preferences.
 */
public final class PodcastPreferences
{
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /** The stored player type (a PlayerType name); STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
