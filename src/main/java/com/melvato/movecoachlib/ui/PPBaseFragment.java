package com.melvato.movecoachlib.ui;

import android.support.v4.app.Fragment;

/**
 * Base of the app's support fragments. It tracks whether the fragment is paused, so callbacks that
 * arrive late (a page finishing, a request returning) can leave the views alone.
 */
public class PPBaseFragment extends Fragment {

    /**
     * Starts false: a page can finish loading before the first onResume.
     */
    private boolean mPaused = false;

    public PPBaseFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
    }

    /**
     * True between onPause and the next onResume.
     */
    public boolean isPaused() {
        return mPaused;
    }
}
