/*
 * Holds the exec header row. The constructor finds the title, label and image views once and sets
 * the fonts of the label and title. setData then fills only the title text and the image. The
 * label keeps whatever text its layout supplies.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.util.FontManager;

public class ExecHeaderViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = ExecHeaderViewHolder.class.getSimpleName();

    private TextView titleTextView;
    private TextView titleLabelTextView;
    private ImageView teamImageView;

    public ExecHeaderViewHolder(View v) {
        super(v);

        titleTextView = (TextView) v.findViewById(R.id.title);
        titleLabelTextView = (TextView) v.findViewById(R.id.exec_label);
        teamImageView = (ImageView) v.findViewById(R.id.exec_image);

        FontManager.setTypeface(titleLabelTextView, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(titleTextView, FontManager.OPENSANS_BOLD);
    }

    /**
     * The image URL is API_BASE_URL with the stored relative path appended. Glide is given the
     * application context, so the load is not tied to any fragment's lifecycle.
     */
    public void setData(String title, String execImageUrl) {
        titleTextView.setText(title);
        Glide.with(App.getContext()).load(RuncoachAPI.API_BASE_URL + execImageUrl).into(teamImageView);
    }
}
