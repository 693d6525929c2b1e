package com.ixlerel.dev5820.app775610;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's audio settings.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, {@link PlayerType#STREAM} when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
