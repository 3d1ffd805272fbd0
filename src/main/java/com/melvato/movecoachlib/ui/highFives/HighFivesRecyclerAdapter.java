/*
 * Supplies HighFiveRowViewHolder rows for a list of HighFive entries, all using the row_follow
 * layout. Binding passes the adapter itself, so a row's follow callbacks can call
 * notifyItemChanged, and it also passes whether that row shows a divider.
 */
package com.melvato.movecoachlib.ui.highFives;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.HighFiveData;

import java.util.Collections;
import java.util.List;

public class HighFivesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = HighFivesRecyclerAdapter.class.getSimpleName();
  /**
   * The empty default is replaced by the constructor's list, which is kept as given, so changes
   * made by the fragment and the holders show on the next bind.
   */
  private List<HighFiveData.HighFive> items = Collections.emptyList();
  private Context context;

  public HighFivesRecyclerAdapter(List<HighFiveData.HighFive> items, Context context) {
    this.items = items;
    this.context = context;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
    View v = inflater.inflate(R.layout.row_follow, viewGroup, false);
    return new HighFiveRowViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    HighFiveRowViewHolder vh = (HighFiveRowViewHolder) viewHolder;
    HighFiveData.HighFive data = items.get(position);
    // The divider flag is true for every row but the last: with 3 items, positions 0 and 1 show a
    // divider and position 2 doesn't.
    vh.setData(this, context, data, position != items.size() - 1);
  }
}
