/*
 * ViewHolder that only keeps its inflated view and binds no data, so a divider row needs no
 * setData call.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RegularDividerViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = RegularDividerViewHolder.class.getSimpleName();

    public RegularDividerViewHolder(View v) {
        super(v);
    }
}
