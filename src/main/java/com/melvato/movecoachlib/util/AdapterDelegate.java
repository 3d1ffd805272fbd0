/*
 * Contract for one kind of RecyclerView item: isForViewType chooses the delegate,
 * onCreateViewHolder builds its holder, and onBindViewHolder fills it.
 */
package com.melvato.movecoachlib.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface AdapterDelegate<T> {
    String TAG = AdapterDelegate.class.getSimpleName();

    boolean isForViewType(@NonNull T item, int viewType);

    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    void onBindViewHolder(@NonNull T item, int position, @NonNull RecyclerView.ViewHolder holder);
}
