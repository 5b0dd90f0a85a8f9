package com.zenmevik.yehrishtakehlatahai;

import android.content.Context;

/**
 * Player settings of the app
 */
public class PodcastPreferences {
    /**
     * Returns the type of player used to play streams
     * @param context Context of the caller
     * @return The player type; the app has only its own streaming player
     */
    public static PlayerType getPlayerType(Context context) {
        // This is always STREAM, the only PlayerType value.
        return PlayerType.STREAM;
    }
}
