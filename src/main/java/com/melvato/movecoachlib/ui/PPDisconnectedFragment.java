package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Static "no connection" screen that a host puts in its container when loading fails. The host
 * retries by itself (on resume or reload) and replaces or removes this fragment.
 */
public class PPDisconnectedFragment extends Fragment {
    public PPDisconnectedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ppdisconnected, container, false);
        FontManager.setTypeface(v.findViewById(R.id.disconnected_icon), FontManager.FONTAWESOME);
        FontManager.setTypeface(v.findViewById(R.id.disconnected_title), FontManager.OPENSANS_SEMIBOLD);
        return v;
    }
}
