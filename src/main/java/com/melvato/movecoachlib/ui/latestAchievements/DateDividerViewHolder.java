/*
 * Holds a date divider row: the constructor finds the date view and gives it the regular font
 * once, and each bind through setData sets the preformatted date text.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class DateDividerViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = DateDividerViewHolder.class.getSimpleName();

    private TextView dateText;

    public DateDividerViewHolder(View v) {
        super(v);

        dateText = (TextView) v.findViewById(R.id.date);

        FontManager.setTypeface(dateText, FontManager.OPENSANS_REGULAR);
    }

    public void setData(String date) {
        dateText.setText(date);
    }
}
