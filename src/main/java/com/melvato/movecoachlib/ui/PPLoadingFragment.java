/*
 * Shows a loading screen by inflating the pploading layout without attaching it, leaving the
 * container to add it; the fragment has no logic of its own.
 */
package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;

public class PPLoadingFragment extends Fragment {
    public PPLoadingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pploading, container, false);
    }
}
