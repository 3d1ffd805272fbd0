/*
 * Builds the rows of a latest-achievements feed and binds them to views in a RecyclerView.
 * createAchievementListForAdapter fills a caller's list with milestone and race achievements,
 * sorts them newest first, and puts a divider between every pair of neighbouring items: a date
 * divider where the day changes, a plain line otherwise. It also puts one date divider at the top.
 * The calling fragments pass the same list they gave the constructor, so the adapter reads the
 * rebuilt rows after they call notifyDataSetChanged. getItemViewType maps each row's class to a
 * view type constant. onCreateViewHolder and onBindViewHolder switch on that constant to inflate
 * and fill the matching holder.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Achievement;
import com.melvato.movecoachlib.model.LatestAchievements;
import com.melvato.movecoachlib.model.MilestoneAchievement;
import com.melvato.movecoachlib.model.RaceAchievement;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AchievementsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = AchievementsRecyclerAdapter.class.getSimpleName();

    /**
     * The view type constants link the three adapter callbacks: getItemViewType returns one of
     * them, and onCreateViewHolder and onBindViewHolder choose their holder class by it.
     */
    private static final int MILESTONE_ACHIEVEMENT = 0;
    private static final int RACE_ACHIEVEMENT = 1;
    private static final int DATE_DIVIDER = 2;
    private static final int REGULAR_DIVIDER = 3;
    private static final int COMPANY_HEADER = 4;
    private static final int OFFICE_HEADER = 5;
    private static final int EXEC_HEADER = 6;

    /**
     * This is the same list object the owning fragment keeps and passes back to
     * createAchievementListForAdapter, so changes made there show up here without a new adapter.
     */
    private List<Achievement> achievementItems;
    private Context context;
    /**
     * Handed unchanged to the milestone and race holders on each bind.
     */
    private FragmentManager fm;

    public AchievementsRecyclerAdapter(List<Achievement> items, Context context, FragmentManager fm) {
        this.achievementItems = items;
        this.context = context;
        this.fm = fm;
    }

    @Override
    public int getItemCount() {
        return achievementItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The instanceof checks run in order and the first match wins; any other Achievement
        // subclass gets -1.
        return achievementItems.get(position) instanceof MilestoneAchievement ? MILESTONE_ACHIEVEMENT :
                achievementItems.get(position) instanceof RaceAchievement ? RACE_ACHIEVEMENT :
                        achievementItems.get(position) instanceof DateDivider ? DATE_DIVIDER :
                                achievementItems.get(position) instanceof RegularDivider ? REGULAR_DIVIDER :
                                        achievementItems.get(position) instanceof CompanyHeader ? COMPANY_HEADER :
                                                achievementItems.get(position) instanceof OfficeHeader ? OFFICE_HEADER :
                                                        achievementItems.get(position) instanceof ExecHeader ? EXEC_HEADER :
                                                                -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        // Milestone and race rows share the latest_achievements_row layout but get different
        // holder classes; the plain divider uses the light_line_break layout.
        switch (viewType) {
            case MILESTONE_ACHIEVEMENT:
                v = inflater.inflate(R.layout.latest_achievements_row, parent, false);
                viewHolder = new MilestoneAchievementViewHolder(v);
                break;
            case RACE_ACHIEVEMENT:
                v = inflater.inflate(R.layout.latest_achievements_row, parent, false);
                viewHolder = new RaceAchievementViewHolder(v);
                break;
            case DATE_DIVIDER:
                v = inflater.inflate(R.layout.latest_achievements_divider, parent, false);
                viewHolder = new DateDividerViewHolder(v);
                break;
            case REGULAR_DIVIDER:
                v = inflater.inflate(R.layout.light_line_break, parent, false);
                viewHolder = new RegularDividerViewHolder(v);
                break;
            case COMPANY_HEADER:
                v = inflater.inflate(R.layout.latest_achievements_company_header, parent, false);
                viewHolder = new CompanyHeaderViewHolder(v);
                break;
            case OFFICE_HEADER:
                v = inflater.inflate(R.layout.latest_achievements_office_header, parent, false);
                viewHolder = new OfficeHeaderViewHolder(v);
                break;
            case EXEC_HEADER:
                v = inflater.inflate(R.layout.latest_achievements_exec_header, parent, false);
                viewHolder = new ExecHeaderViewHolder(v);
                break;
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type was set from getItemViewType when the holder was created, so both
        // casts depend on the item now at this position still having that class. A plain divider
        // row carries no data and goes to the default branch.
        switch (holder.getItemViewType()) {
            case MILESTONE_ACHIEVEMENT:
                MilestoneAchievementViewHolder milestoneH = (MilestoneAchievementViewHolder) holder;
                MilestoneAchievement milestoneAchievement = (MilestoneAchievement) achievementItems.get(position);
                // The display name joins first and last name with one space; the adapter itself
                // and the fragment manager go along with the row's fields.
                milestoneH.setData(
                        this,
                        context,
                        milestoneAchievement.firstName + " " + milestoneAchievement.lastName,
                        milestoneAchievement.achievementText,
                        milestoneAchievement.team,
                        milestoneAchievement.execName,
                        milestoneAchievement.userImageUrl,
                        milestoneAchievement.milestoneImageUrl,
                        milestoneAchievement.athleteId,
                        milestoneAchievement.execTeamId,
                        milestoneAchievement.officeId,
                        milestoneAchievement.highFiveData,
                        milestoneAchievement.typeId,
                        milestoneAchievement.hasExecs, fm, milestoneAchievement.isSubComp);
                break;
            case RACE_ACHIEVEMENT:
                RaceAchievementViewHolder raceH = (RaceAchievementViewHolder) holder;
                RaceAchievement raceAchievement = (RaceAchievement) achievementItems.get(position);
                raceH.setData(
                        this,
                        context,
                        raceAchievement.firstName + " " + raceAchievement.lastName,
                        raceAchievement.achievementText,
                        raceAchievement.team,
                        raceAchievement.execName,
                        raceAchievement.userImageUrl,
                        raceAchievement.milestoneImageUrl,
                        raceAchievement.athleteId,
                        raceAchievement.execTeamId,
                        raceAchievement.officeId,
                        raceAchievement.highFiveData,
                        raceAchievement.typeId,
                        raceAchievement.hasExecs, fm, raceAchievement.isSubComp);
                break;
            case DATE_DIVIDER:
                DateDividerViewHolder dateH = (DateDividerViewHolder) holder;
                DateDivider dateDivider = (DateDivider) achievementItems.get(position);
                dateH.setData(dateDivider.date);
                break;
            case COMPANY_HEADER:
                CompanyHeaderViewHolder companyH = (CompanyHeaderViewHolder) holder;
                CompanyHeader companyHeader = (CompanyHeader) achievementItems.get(position);
                companyH.setData(companyHeader.title);
                break;
            case OFFICE_HEADER:
                OfficeHeaderViewHolder officeH = (OfficeHeaderViewHolder) holder;
                OfficeHeader officeHeader = (OfficeHeader) achievementItems.get(position);
                officeH.setData(officeHeader.title);
                break;
            case EXEC_HEADER:
                ExecHeaderViewHolder execH = (ExecHeaderViewHolder) holder;
                ExecHeader execHeader = (ExecHeader) achievementItems.get(position);
                execH.setData(execHeader.title, execHeader.execImageUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Clears recyclerItems and refills it with milestone achievements followed by race
     * achievements, then sorts, adds dividers and adds a leading date divider. It returns the same
     * list object it was given. With no achievements at all, the result is an empty list with no
     * dividers.
     */
    public List<Achievement> createAchievementListForAdapter(LatestAchievements latestAchievements, List<Achievement> recyclerItems) {
        recyclerItems.clear();
        recyclerItems.addAll(latestAchievements.getMilestoneAchievements());
        recyclerItems.addAll(latestAchievements.getRaceAchievements());

        // The comparator computes rhs minus lhs, so the larger millisecond value (the later item)
        // sorts first. The long difference is reduced to -1, 0 or 1, because casting a large long
        // to int could change its sign.
        Collections.sort(recyclerItems, new Comparator<Achievement>() {
            @Override
            public int compare(Achievement lhs, Achievement rhs) {
                long difference = rhs.getDateMillis() - lhs.getDateMillis();
                return difference == 0 ? (int) difference : difference > 0 ? 1 : -1;
            }
        });


        // Each key is an item's index in the sorted list before any insertion. The value is true
        // when that item and the next one fall on different calendar days. The LinkedHashMap
        // returns keys in the ascending order they were put in, and the index shift below depends
        // on that order.
        LinkedHashMap<Integer, Boolean> dividerHashMap = new LinkedHashMap<>();

        for (int i = 0; i < recyclerItems.size(); i++) {
            // The last item has no successor, so n items give n-1 entries, and a single item gives
            // none.
            if (i + 1 < recyclerItems.size()) {
                DateTime firstDay = new DateTime(recyclerItems.get(i).getDateMillis());
                DateTime secondDay = new DateTime(recyclerItems.get(i + 1).getDateMillis());

                // A Joda DateTime built from millis uses the default time zone, so the day
                // comparison follows the device's zone.
                if (!firstDay.toLocalDate().equals(secondDay.toLocalDate())) {
                    dividerHashMap.put(i, true);
                } else {
                    dividerHashMap.put(i, false);
                }
            }
        }

        // shifts each insert position by the number of dividers already added
        int differenceCounter = 0;
        // Pattern gives the full month name, a two-digit day and a four-digit year, in the default
        // locale.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM dd yyyy");
        for (Map.Entry<Integer, Boolean> entry : dividerHashMap.entrySet()) {
            if (entry.getValue()) {
                // Worked case: sorted A and B on one day and C on an earlier day give {0:false,
                // 1:true}. Entry 0 puts a plain divider at index 1, giving A, RD, B, C, and the
                // counter becomes 1. Entry 1 targets 1+1+1=3, which is C. The date is read from C
                // before inserting at 3, giving A, RD, B, DD(C), C.
                DateTime dateTime = new DateTime(recyclerItems.get(entry.getKey() + 1 + differenceCounter).getDateMillis());
                DateDivider dateDivider = new DateDivider(dateTime.toString(fmt));
                recyclerItems.add(entry.getKey() + 1 + differenceCounter, dateDivider);
            } else {
                recyclerItems.add(entry.getKey() + 1 + differenceCounter, new RegularDivider());
            }
            // Both branches insert exactly one row, so the counter rises for every entry.
            differenceCounter++;
        }

        if (recyclerItems.size() > 0) {
            // Index 0 still holds the newest achievement here, so the top divider shows its day;
            // the size check avoids calling get(0) on an empty list.
            recyclerItems.add(0, new DateDivider(new DateTime(recyclerItems.get(0).getDateMillis()).toString(fmt)));
        }

        return recyclerItems;
    }

}
