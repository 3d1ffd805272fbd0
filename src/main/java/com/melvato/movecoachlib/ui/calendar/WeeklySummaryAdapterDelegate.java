/*
 * Adapter delegate for the weekly-summary rows of a calendar list whose data is a LinkedHashMap of
 * CalendarItem. A position is read as an index into the map's values in insertion order.
 * isForViewType claims a position when the value there is a WeeklySummary. onCreateViewHolder
 * inflates the summary row, and onBindViewHolder copies the summary text into it.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.WeeklySummary;
import com.melvato.movecoachlib.util.AdapterDelegate;
import com.melvato.movecoachlib.util.FontManager;

import java.util.LinkedHashMap;

public class WeeklySummaryAdapterDelegate implements AdapterDelegate<LinkedHashMap<String, CalendarItem>> {

    private static final String TAG = WeeklySummaryAdapterDelegate.class.getSimpleName();

    public class WeeklySummaryViewHolder extends RecyclerView.ViewHolder {
        public TextView summaryText;

        public WeeklySummaryViewHolder(View itemView) {
            super(itemView);

            summaryText = (TextView) itemView.findViewById(R.id.summary_text);
            FontManager.setTypeface(summaryText, FontManager.OPENSANS_SEMIBOLD);
        }
    }


    /**
     * Copies all values into an array on each call, so every lookup costs O(n). For example, with
     * {a→X, b→Y}, index 1 returns Y. An index outside 0..size-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private CalendarItem getByIndex(LinkedHashMap<String, CalendarItem> hMap, int index) {
        return hMap.values().toArray(new CalendarItem[0])[index];
    }

    @Override
    public boolean isForViewType(@NonNull LinkedHashMap<String, CalendarItem> items, int position) {
        // A position belongs to this delegate only when the item at that index is a WeeklySummary.
        return getByIndex(items,position) instanceof WeeklySummary;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_calendar_weekly_summary, parent, false);
        return new WeeklySummaryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LinkedHashMap<String,CalendarItem> items, int position,
                                 @NonNull RecyclerView.ViewHolder holder) {
        // Both casts depend on isForViewType having returned true for this position and on the
        // holder having come from this delegate's onCreateViewHolder.
        WeeklySummary weeklySummary = (WeeklySummary) getByIndex(items, position);
        WeeklySummaryViewHolder weeklySummaryViewHolder = (WeeklySummaryViewHolder) holder;

        weeklySummaryViewHolder.summaryText.setText(weeklySummary.getWeeklyStatsDescription());
    }
}
