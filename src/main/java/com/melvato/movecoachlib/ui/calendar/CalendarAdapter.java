/*
 * Feeds a RecyclerView from an ordered map of calendar items, passing each row to one of two
 * delegates: one for workout days and one for weekly summaries. getItemViewType asks the delegates
 * in list order and returns the index of the first that accepts the position. onCreateViewHolder
 * and onBindViewHolder use that index to pick the same delegate again. The map is held by
 * reference, so positions follow the map's insertion order.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.melvato.movecoachlib.util.AdapterDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CalendarAdapter extends RecyclerView.Adapter {

    private static final String TAG = CalendarAdapter.class.getSimpleName();
    
    private LinkedHashMap<String, CalendarItem> items;
    private List<AdapterDelegate<LinkedHashMap<String, CalendarItem>>> delegates = new ArrayList<>();


    public CalendarAdapter(Context context, LinkedHashMap<String, CalendarItem> items, WorkoutDayAdapterDelegate.Callback callback) {
        this.items = items;
        delegates.add(new WorkoutDayAdapterDelegate(context, callback));
        delegates.add(new WeeklySummaryAdapterDelegate());
    }

    @Override
    public long getItemId(int position) {
        // Copies the values into a new array on every call so the position can index them in
        // insertion order; the row id is the item's hashCode.
        Object[] objects = items.values().toArray(new CalendarItem[0]);
        return objects[position].hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The workout delegate was added first, so it wins whenever both delegates would accept
        // the same position.
        for (AdapterDelegate<LinkedHashMap<String, CalendarItem>> delegate : delegates) {
            if (delegate.isForViewType(items, position)) {
                // The delegate's index in the list is the view type, which is why
                // onCreateViewHolder can look it up with delegates.get(viewType).
                return delegates.indexOf(delegate);
            }
        }
        throw new RuntimeException("No Adapter Delegate found for position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegates.get(viewType).onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegates.get(holder.getItemViewType()).onBindViewHolder(items, position, holder);
    }


}
