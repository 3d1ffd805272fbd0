/*
 * Shows a fixed menu bar by inflating its layout without attaching it, leaving attachment to the
 * fragment manager. It holds no state or logic of its own.
 */
package com.melvato.movecoachlib.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;

public class PPMenuBarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ppmenu_bar, container, false);
    }
}
