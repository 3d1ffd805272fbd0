/*
 * Header row for the achievements list. The constructor finds the title, label and icon views
 * once, picks the label wording and icon from an app-wide App flag, and applies the fonts. After
 * that, setData only has to change the title text on each bind.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class OfficeHeaderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = OfficeHeaderViewHolder.class.getSimpleName();

    private TextView titleTextView;
    private TextView titleLabelTextView;
    private ImageView teamImageView;

    public OfficeHeaderViewHolder(View v) {
        super(v);

        titleTextView = (TextView) v.findViewById(R.id.title);
        titleLabelTextView = (TextView) v.findViewById(R.id.office_label);
        teamImageView = (ImageView) v.findViewById(R.id.office_image);

        if (App.isSalesforce()) {
            titleLabelTextView.setText("OFFICE:");
            teamImageView.setImageResource(R.drawable.fa_building);
        } else {
            titleLabelTextView.setText("TEAM:");
            teamImageView.setImageResource(R.drawable.fa_users);
        }

        FontManager.setTypeface(titleLabelTextView, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(titleTextView, FontManager.OPENSANS_BOLD);
    }

    /**
     * Only the title changes per bind; the label, icon and fonts stay as the constructor set them.
     */
    public void setData(String title) {
        titleTextView.setText(title);
    }
}
