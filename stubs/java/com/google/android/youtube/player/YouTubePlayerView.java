// Stand-in for the YouTube Android Player API's YouTubePlayerView, which can't be had here (the
// player jar is not served and needs the YouTube app). It plays nothing and shows an empty frame:
// initialize() hands a player to the listener on the main thread (or reports DEVELOPER_KEY_INVALID
// when no key is given), and the view keeps the video the player is asked for (getVideoId) so it
// can be read back.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private String videoId;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(developerKey)) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
                }
            }
        });
    }

    /** The id of the video the player was last asked to load, or null. */
    public String getVideoId() {
        return videoId;
    }

    private final class Player implements YouTubePlayer {
        @Override
        public void loadVideo(String id) {
            videoId = id;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }
    }
}
