/*
 * Plays one YouTube video full screen, taking either a full url or a bare video id from the
 * launching intent. onCreate reduces the url to a video id and, if there is one, sets up the
 * full-screen window and starts initializing the player view with the app's API key. The player
 * then reports back through this activity's listener methods: on success the id is loaded, and on
 * failure either the player library's recovery dialog is shown or an alert closes the activity. A
 * recovery dialog returns through onActivityResult, which initializes the player again.
 * startActivity builds the intent under the same key that onCreate reads.
 */
package com.melvato.movecoachlib.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class YoutubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    private static final String TAG = YoutubeActivity.class.getSimpleName();
    /**
     * Shared by startActivity, which writes the extra, and onCreate, which reads it back.
     */
    private static final String ARG_YOUTUBE_URL = "ARG_YOUTUBE_URL";
    private static final String YOUTUBE_VIDEO_DELIMITER = "watch?v=";
    private static final String YOUTUBE_VIDEO_EMBED_DELIMITER = "embed/";

    private static final int RECOVERY_DIALOG_REQUEST = 1;

    private YouTubePlayerView youTubePlayerView;
    /**
     * Holds the extracted video id, not the full url; it stays null when the intent has no url,
     * and then the activity closes.
     */
    private String youtubeVideoUrl = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get parameters
        final Intent arguments = getIntent();
        // When the extra is missing, getStringExtra gives null and the first branch leaves the
        // field null.
        if (arguments != null) {
            final String fullYoutubeUrl = arguments.getStringExtra(ARG_YOUTUBE_URL);
            if (fullYoutubeUrl == null) {
                youtubeVideoUrl = null;
            }
            else if (fullYoutubeUrl.indexOf(YOUTUBE_VIDEO_DELIMITER) >= 0) {
                // The id runs from "watch?v=" to the next "&", or to the end of the url. For example, a url ending in watch?v=abc123
                // gives "abc123".
                final int idStart = fullYoutubeUrl.indexOf(YOUTUBE_VIDEO_DELIMITER) + YOUTUBE_VIDEO_DELIMITER.length();
                // Searching from idStart means an "&" earlier in the url cannot end the id before
                // it starts.
                final int idEnd = fullYoutubeUrl.indexOf("&", idStart);
                youtubeVideoUrl = fullYoutubeUrl.substring(idStart, idEnd >= 0 ? idEnd : fullYoutubeUrl.length());
            }
            else if (fullYoutubeUrl.indexOf(YOUTUBE_VIDEO_EMBED_DELIMITER) >= 0) {
                // the video id ends at the query string, or at the end of the url if there is none
                final int queryStart = fullYoutubeUrl.indexOf("?");
                // For example, ".../embed/xyz?rel=0" gives "xyz", and ".../embed/xyz" gives "xyz"
                // as well.
                youtubeVideoUrl = fullYoutubeUrl.substring(fullYoutubeUrl.indexOf(YOUTUBE_VIDEO_EMBED_DELIMITER) + YOUTUBE_VIDEO_EMBED_DELIMITER.length(), queryStart >= 0 ? queryStart : fullYoutubeUrl.length());
            }
            else {
                // Any other text is passed to the player unchanged as a bare video id.
                youtubeVideoUrl = fullYoutubeUrl;
            }
        }

        // show activity
        if (youtubeVideoUrl == null) {
            // The activity closes without ever setting a layout.
            this.finish();
        }
        else {
            // make the activity on full screen
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Full sensor lets the video turn to all four orientations, including upside down.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // init view
            setContentView(R.layout.activity_youtube);

            // init youtube view
            youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
            // The outcome arrives in onInitializationSuccess or onInitializationFailure of this
            // activity.
            youTubePlayerView.initialize(App.getYoutubeApiKey(), this);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // When wasRestored is true the player has brought back its own video and position, and
        // loading again would restart it.
        if (!wasRestored) {
            youTubePlayer.loadVideo(youtubeVideoUrl);
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        if (youTubeInitializationResult.isUserRecoverableError()) {
            // The dialog is started with RECOVERY_DIALOG_REQUEST so that onActivityResult can
            // recognize its return and retry.
            youTubeInitializationResult.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        }
        else {
            // For errors the user cannot fix, the alert shows the error name, and dismissing it
            // closes the activity.
            App.displayAlertDialog(this, "Error playing youtube video. " + youTubeInitializationResult.name(), "Error", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    YoutubeActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so initialization is retried however the recovery screen
        // was left.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
            youTubeView.initialize(App.getYoutubeApiKey(), this);
        }
    }

    /**
     * Launches the player for a url in any of the forms onCreate accepts, or for a bare id.
     */
    public static void startActivity(Context context, String youtubeUrl) {
        // launcher for youtube activity
        Intent i = new Intent(context, YoutubeActivity.class);
        i.putExtra(ARG_YOUTUBE_URL, youtubeUrl);
        context.startActivity(i);
    }

}
