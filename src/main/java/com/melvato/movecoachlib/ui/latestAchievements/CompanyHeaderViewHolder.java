/*
 * Holds a company header row: the constructor finds the title view and sets its semibold font
 * once, and setData only swaps the text, so rebinding a recycled row skips the lookup.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class CompanyHeaderViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = CompanyHeaderViewHolder.class.getSimpleName();

    private TextView titleTextView;

    public CompanyHeaderViewHolder(View v) {
        super(v);

        titleTextView = (TextView) v.findViewById(R.id.title);

        FontManager.setTypeface(titleTextView, FontManager.OPENSANS_SEMIBOLD);
    }

    public void setData(String title) {
        titleTextView.setText(title);
    }
}
