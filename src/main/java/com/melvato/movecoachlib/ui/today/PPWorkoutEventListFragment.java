/*
 * Shows a list of workout events in a RecyclerView, colouring each row by how close its pace is to
 * a target pace. The fragment takes the initial list from its arguments, or from saved state after
 * recreation, and passes that same list object to the adapter. insertWorkoutEvent adds rows and
 * target paces through the adapter, and onSaveInstanceState saves the list with those additions.
 * The adapter keeps target paces in a separate map keyed by event, so only events given a pace are
 * checked against a target.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.WorkoutEvent;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.StageFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class PPWorkoutEventListFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_WORKOUT_EVENTS = "ARG_WORKOUT_EVENTS";
    private static final String STATE_WORKOUT_EVENTS = "STATE_WORKOUT_EVENTS";
    private final static String TAG = "PPWorkoutEventListFragment";

    /**
     * The same list object is shared with the adapter, so events inserted through the adapter are
     * also the ones saved in onSaveInstanceState.
     */
    private ArrayList<WorkoutEvent> mWorkoutEvents;

    /**
     * Null until onCreateView runs; insertWorkoutEvent depends on this to decide whether it can
     * insert.
     */
    PPWorkoutEventRecyclerViewAdapter mAdapter;

    /**
     * Static instantiation method for fragment
     * properly sets up all required arguments, etc.
     */
    public static PPWorkoutEventListFragment newInstance(ArrayList<WorkoutEvent> events) {
        PPWorkoutEventListFragment fragment = new PPWorkoutEventListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_WORKOUT_EVENTS, events);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Default constructor for PPWorkoutEventListFragment
     */
    public PPWorkoutEventListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the creation arguments, so events inserted before a
        // recreation are kept.
        if (savedInstanceState != null) {
            mWorkoutEvents = savedInstanceState.getParcelableArrayList(STATE_WORKOUT_EVENTS);
            Log.d(TAG, "recreating events list: " + mWorkoutEvents.size());
        } else if (getArguments() != null) {
            mWorkoutEvents = getArguments().getParcelableArrayList(ARG_WORKOUT_EVENTS);
            Log.d(TAG, "events list argument passed: " + mWorkoutEvents.size());
        }
        // An empty list is used when neither source provides one, so the adapter never receives
        // null.
        if (mWorkoutEvents == null) {
            mWorkoutEvents = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppworkoutevent_list, container, false);

        // Set the adapter
        Context context = getContext();
        mAdapter = new PPWorkoutEventRecyclerViewAdapter(mWorkoutEvents, context);
        // The inflated layout's root is cast to RecyclerView directly, so the layout's root
        // element must be a RecyclerView.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setAdapter(mAdapter);


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_WORKOUT_EVENTS, mWorkoutEvents);
    }

    /**
     * Events passed before onCreateView has created the adapter are silently dropped; pos must lie
     * between 0 and the current size, as ArrayList.add requires.
     */
    public void insertWorkoutEvent(int pos, WorkoutEvent event, double pace){
        if (mAdapter != null) {
            mAdapter.insert(pos, event);
            mAdapter.insertTargetPace(event, pace);
        }
    }

    /**
     * Adapter for binding
     */
    public static class PPWorkoutEventRecyclerViewAdapter
            extends RecyclerView.Adapter<PPWorkoutEventRecyclerViewAdapter.ViewHolder> {

        private ArrayList<WorkoutEvent> mWorkoutEvents;
        /**
         * Target paces are looked up by the event object through WorkoutEvent's equals and
         * hashCode; events with no entry are always drawn gray.
         */
        private HashMap<WorkoutEvent, Double> targetPaceMap = new HashMap<>();
        private Context context;

        /*
        * Constructor
         */
        public PPWorkoutEventRecyclerViewAdapter(ArrayList<WorkoutEvent> items, Context context) {
            mWorkoutEvents = items;
            this.context = context;
        }

        public void insert(int pos, WorkoutEvent event) {
            mWorkoutEvents.add(pos, event);
            // Refreshes every row rather than only the inserted position.
            notifyDataSetChanged();
        }

        public void insertTargetPace(WorkoutEvent event,  double targetPace ) {
            // No notify call follows, so the colour for this pace appears when the row is next
            // bound; insertWorkoutEvent calls this right after insert, before that rebind happens.
            targetPaceMap.put(event, targetPace);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_ppworkoutevent, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Row text always comes from StageFormatter; the colours below are set on every bind
            // because recycled holders keep the previous row's colours.
            WorkoutEvent item = mWorkoutEvents.get(position);
            holder.mDistanceText.setText(StageFormatter.getTitle(item));
            holder.mPaceText.setText(StageFormatter.getPace(item));

            Double pace  = targetPaceMap.get(item);
            if (pace != null) {

                // Event types other than split and interval keep onTarget false and are drawn gray
                // even when they have a target pace.
                boolean onTarget = false;
                if (item.type() == WorkoutEvent.EventType.SplitEvent) {

                    // The tolerance is 10% of the target: with a target of 300, a pace of 320
                    // gives a gap of 20, which is under 30 and counts as on target; 340 gives 40
                    // and does not.
                    if (Math.abs(item.pace() - pace) < pace * 0.1) {//within 10% counts as on target
                        onTarget = true;
                    } else {
                        onTarget = false;
                    }

                } else if (item.type() == WorkoutEvent.EventType.IntervalEvent) {

                    if (Math.abs(item.pace() - pace) < pace * 0.1) {//within 10% counts as on target
                        onTarget = true;
                    } else {
                        onTarget = false;
                    }
                }
                // Green marks an on-target row; both text views always get the same colour.
                if (onTarget) {
                    holder.mDistanceText.setTextColor(context.getResources().getColor(R.color.runcoach_green));
                    holder.mPaceText.setTextColor(context.getResources().getColor(R.color.runcoach_green));
                } else {
                    holder.mDistanceText.setTextColor(context.getResources().getColor(R.color.runcoach_mid_gray));
                    holder.mPaceText.setTextColor(context.getResources().getColor(R.color.runcoach_mid_gray));
                }
            } else {
                holder.mDistanceText.setTextColor(context.getResources().getColor(R.color.runcoach_mid_gray));
                holder.mPaceText.setTextColor(context.getResources().getColor(R.color.runcoach_mid_gray));
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so it includes every event added through insert.
            return mWorkoutEvents.size();
        }

        /**
         * ViewHolder for binding
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView mDistanceText;
            public final TextView mPaceText;

            public ViewHolder(View view) {
                super(view);
                mDistanceText = (TextView) view.findViewById(R.id.distance_text);
                mPaceText = (TextView) view.findViewById(R.id.pace_text);
                // The typeface is applied to the whole row view, so both the distance and pace
                // texts use the semibold font.
                FontManager.setTypeface(view, FontManager.OPENSANS_SEMIBOLD);
            }
        }
    }
}
