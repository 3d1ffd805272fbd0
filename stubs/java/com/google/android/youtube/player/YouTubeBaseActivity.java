// Stand-in for the YouTube Android Player API's YouTubeBaseActivity, which can't be had here (the
// player jar is not served and needs the YouTube app): a plain Activity that hosts
// YouTubePlayerViews.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
