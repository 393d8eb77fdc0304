package com.SymeVo.healty.uswa99dev;

import android.content.Context;

/**
 * The user's audio settings, kept in the app's default preferences file.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.valueOf(context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getString("playback_type", PlaybackType.STREAM.name()));
    }
}
