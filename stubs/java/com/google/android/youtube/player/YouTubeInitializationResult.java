// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which can't be had
// here: the outcome of YouTubePlayerView.initialize. The stand-in fails only for a missing developer
// key, which the user cannot fix.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    DEVELOPER_KEY_INVALID;

    public boolean isUserRecoverableError() {
        return false;
    }

    /** A plain dialog naming the error; it asks nothing of the user, so requestCode goes unused. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube player: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
