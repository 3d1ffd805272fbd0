// Stand-in for the YouTube Android Player API's YouTubePlayer, which can't be had here: the player
// handed to an OnInitializedListener (see YouTubePlayerView, which keeps what it is asked to play).
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle {
        MINIMAL
    }

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void loadVideo(String videoId);

    void setPlayerStyle(PlayerStyle style);
}
