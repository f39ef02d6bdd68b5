package com.Cyrinix.Musics.Songs;

/**
 * How the player plays its tracks; the ordinal travels as the PLAYER_TYPE extra of the player
 * service's intents and broadcasts. STREAM plays a remote track from its uri (or from the copy
 * the audio cache holds).
 */
public enum PlayerType
{
    STREAM
}
