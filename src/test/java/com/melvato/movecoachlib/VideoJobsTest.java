package com.melvato.movecoachlib;

import android.content.Intent;
import android.view.View;

import com.google.android.youtube.player.YouTubePlayerView;
import com.melvato.movecoachlib.ui.YoutubeActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** Watching the video of today's workout through the YouTube player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    @Test
    public void todaysWorkoutVideoPlaysInTheYoutubeScreen() throws Exception {
        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        Device.waitFor("the video icon of today's workout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View icon = main.findViewById(R.id.youtube_icon);
                return icon != null && icon.isShown();
            }
        });
        main.findViewById(R.id.youtube_icon).performClick();
        Intent video = Device.nextStarted(main);
        assertEquals(YoutubeActivity.class.getName(), video.getComponent().getClassName());

        final YoutubeActivity screen = Robolectric.buildActivity(YoutubeActivity.class, video).setup().get();
        final YouTubePlayerView player = (YouTubePlayerView) screen.findViewById(R.id.youtube_view);
        Device.waitFor("the player to load the video", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getVideoId() != null;
            }
        });
        // The workout names its video by its watch address; the player gets the id in it.
        assertEquals("EasyRunForm", player.getVideoId());
    }
}
