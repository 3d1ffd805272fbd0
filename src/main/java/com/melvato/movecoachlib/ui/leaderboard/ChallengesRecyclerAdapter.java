/*
 * Turns a flat, mixed list of challenge leaderboard row models into RecyclerView rows: each model
 * class maps to a view-type constant, each type gets its own layout and view holder, and binding
 * copies the model's fields into that holder. The row list is shared with the caller and edited in
 * place. Separate result lists for teams, offices, individuals and top movers are set through
 * setters and are the sorted source when a section is reordered. A toggle call records a
 * points-or-distance choice, reorderData finds the run of same-type rows and line breaks that
 * starts at the given position, and sort strips the breaks, sorts the source list in descending
 * order, writes it over that run and puts the breaks back before the range is redrawn. The
 * normalized and normalizedMilesActive flags pick which metric office and team rankings compare,
 * and they are also passed to the holders when rows are bound.
 */
package com.melvato.movecoachlib.ui.leaderboard;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesCompanyHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesExecHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesOfficeHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesSubcompHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesSubcompanyHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ExecIndividualResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ExecIndividualResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsSeeAllHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeIndividualResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeIndividualResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamSeeAllResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompanyOfficeResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompanyResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompanyTeamResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompanyTopMoverItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TeamResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TeamResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TopMoverItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TopMoversHeader;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesExecIndividualResultsHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesExecIndividualResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesIndividualResultsItemViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesLightLineBreakViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderCompanyViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderExecViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderOfficeViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderSubcompViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderSubcompanyViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMilestonesHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMilestonesItemViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesOfficeIndividualResultsHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesOfficeIndividualResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesOfficeResultsHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesOfficeResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesOverallStatsHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesOverallStatsItemViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesResultsItemViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesSeeAllIndividualResultsHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesSeeAllResultsHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesSubcompResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesSubcompanyOfficeResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesSubcompanyResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesSubcompanyTeamResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesSubcompanyTopMoverItemViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesTeamResultsHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesTeamResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesTopMoverItemViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesTopMoversHeaderViewHolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Rows are plain model objects of many unrelated classes, so the adapter is typed on the base
 * RecyclerView.ViewHolder and casts to the concrete holder class chosen by the view type.
 */
public class ChallengesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag used by the Log.i calls in binding and sorting.
     */
    private static final String TAG = ChallengesRecyclerAdapter.class.getSimpleName();

    // Viewholder types
    private final int COMPANY_HEADER = 1;
    /**
     * Each constant is returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder, so all three must agree and the values must stay distinct. They are final
     * fields with constant initializers, which is what lets them serve as case labels.
     * RecyclerView keeps one recycle pool per value, so two types that share a layout still never
     * swap holders.
     */
    private final int OVERALL_STATS_HEADER = 2;
    private final int OVERALL_STATS_ITEM = 3;
    private final int MILESTONES_HEADER = 4;
    private final int MILESTONES_ITEM = 5;
    private final int TOP_MOVERS_HEADER = 6;
    private final int TOP_MOVERS_ITEM = 7;
    private final int LIGHT_LINE_BREAK = 8;
    private final int OFFICE_RESULTS_HEADER = 9;
    private final int OFFICE_OR_TEAM_RESULTS_ITEM = 10;
    private final int OFFICE_HEADER = 11;
    private final int OFFICE_INDIVIDUAL_RESULTS_HEADER = 12;
    private final int INDIVIDUAL_RESULTS_ITEM = 13;
    private final int EXEC_HEADER = 14;
    private final int SEE_ALL_RESULTS_HEADER = 15;
    private final int TEAM_RESULTS_HEADER = 16;
    private final int INDIVIDUAL_RESULTS_SEE_ALL_HEADER = 17;
    private final int EXEC_INDIVIDUAL_RESULTS_HEADER = 18;
    private final int OFFICE_RESULTS_SEE_ALL_BUTTON = 19;
    private final int TEAM_RESULTS_SEE_ALL_BUTTON = 20;
    private final int EXEC_INDIVIDUAL_RESULTS_SEE_ALL_BUTTON = 21;
    private final int OFFICE_INDIVIDUAL_RESULTS_SEE_ALL_BUTTON = 22;
    private final int SUB_COMPANY_SEE_ALL_BUTTON = 23;
    private final int SUB_COMP_SEE_ALL_BUTTON = 24;
    private final int SUBCOMPANY_HEADER = 25;
    private final int SUBCOMPANY_TEAM_RESULTS_SEE_ALL_BUTTON = 26;
    private final int SUBCOMPANY_OFFICE_RESULTS_SEE_ALL_BUTTON = 27;
    private final int SUBCOMP_RESULTS_SEE_ALL_BUTTON = 28;
    private final int SUBCOMP_HEADER = 29;
    private final int SUBCOMPANY_TOP_MOVERS_ITEM = 30;

    /**
     * Holds the rows in display order. The constructor keeps the caller's list rather than a copy,
     * and sort removes and inserts rows in it. The list must therefore be modifiable, and the
     * caller sees the reordering. The constructor empties it, so rows kept from an earlier view
     * wait for fresh data and their header holders are made with its showPoints.
     */
    private List<Object> items = Collections.emptyList();
    /**
     * Source lists for sort, one per sortable section. The setters store the caller's reference,
     * so sort reorders the caller's list and writes ranking and usePoints into its elements. Each
     * starts as an empty list until a setter is called.
     */
    private List<OfficeOrTeamResultsItem> teamResults = Collections.emptyList();
    private List<OfficeOrTeamResultsItem> officeResults = Collections.emptyList();
    private List<IndividualResultsItem> individualResults = Collections.emptyList();
    private List<TopMoverItem> topMovers = Collections.emptyList();
    private List<SubcompanyTopMoverItem> subcompanyTopMovers = Collections.emptyList();

    /**
     * Together with normalizedMilesActive, this picks the office and team metric in sort: neither
     * flag means raw points or totalMiles, this flag alone means normalizedPoints or distPerTotal,
     * and normalizedMilesActive alone means normalizedPointsActive or distPerActive.
     */
    private boolean normalized = false;
    /**
     * When both flags are true, no comparator branch matches, compared stays 0 and the stable
     * Collections.sort leaves the current order.
     */
    private boolean normalizedMilesActive = false;
    /**
     * Read only in onCreateViewHolder and handed to the header holders there, so only holders
     * created after a change see the new value.
     */
    private boolean showPoints = false;

    /**
     * Current points-or-distance choice per section. The matching toggle method writes it before
     * reordering. onCreateViewHolder reads it for new header holders, and binding passes the team
     * and office values to those header holders each time they are bound.
     */
    public boolean teamResultsPointsEnabled = false;
    public boolean officeResultsPointsEnabled = false;
    public boolean individualResultsPointsEnabled = false;
    public boolean topMoversPointsEnabled = false;

    /**
     * Kept for the adapter's whole life and passed into every holder setData call that needs a
     * Context.
     */
    private Context context;
    /**
     * Passed through to the holders of header, item and see-all rows.
     */
    private FragmentManager fm;

    /**
     * Context and FragmentManager are stored as given and shared by all holders the adapter
     * creates.
     */
    public ChallengesRecyclerAdapter(List<Object> items, Context ctx, FragmentManager fm) {
        this.items = items;
        this.items.clear();
        this.context = ctx;
        this.fm = fm;
    }

    /**
     * No notify call follows, so rows already on screen keep their old state until they are
     * rebound or a section is re-sorted.
     */
    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    /**
     * Like setNormalized, takes effect only at the next bind or sort.
     */
    public void setNormalizedMilesActive(boolean normalizedMilesActive) {
        this.normalizedMilesActive = normalizedMilesActive;
    }

    /**
     * Affects header holders created after this call, since the value is copied into the holder at
     * creation.
     */
    public void setShowPoints(boolean showPoints) {
        this.showPoints = showPoints;
    }

    /**
     * Must be set before toggleTeamResults, because the TEAM sort copies rows out of this list by
     * index starting at 0.
     */
    public void setTeamResults(List<OfficeOrTeamResultsItem> teamResults) {
        this.teamResults = teamResults;
    }

    /**
     * Must be set before toggleOfficeResults, because the OFFICE sort copies rows out of this list
     * by index starting at 0.
     */
    public void setOfficeResults(List<OfficeOrTeamResultsItem> officeResults) {
        this.officeResults = officeResults;
    }

    /**
     * Must be set before toggleIndividualResults, because the INDIVIDUAL_RESULTS sort copies rows
     * out of this list by index starting at 0.
     */
    public void setIndividualResults(List<IndividualResultsItem> individualResults) {
        this.individualResults = individualResults;
    }

    /**
     * Used by toggleTopMovers only while subcompanyTopMovers is empty.
     */
    public void setTopMovers(List<TopMoverItem> topMovers) {
        this.topMovers = topMovers;
    }

    /**
     * Once this list is non-empty, toggleTopMovers sorts it instead of topMovers.
     */
    public void setSubcompanyTopMovers(List<SubcompanyTopMoverItem> subcompanyTopMovers) {
        this.subcompanyTopMovers = subcompanyTopMovers;
    }

    /**
     * The row count is the shared list's size, so any change the caller makes to that list needs a
     * matching notify call for the view to stay consistent.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps the row at position to a view-type constant by testing its class in a fixed order and
     * returning on the first match. reorderData also calls this to find where a section ends.
     */
    @Override
    public int getItemViewType(int position) {
        // items.get(position) is re-read for every test. A row whose class is not listed falls
        // through to the exception below.
        if (items.get(position) instanceof ChallengesCompanyHeader) {
            return COMPANY_HEADER;
        } else if (items.get(position) instanceof ChallengesSubcompanyHeader) {
            return SUBCOMPANY_HEADER;
        } else if (items.get(position) instanceof ChallengesSubcompHeader) {
            return SUBCOMP_HEADER;
        } else if (items.get(position) instanceof OverallStatsHeader) {
            return OVERALL_STATS_HEADER;
        } else if (items.get(position) instanceof OverallStatsItem) {
            return OVERALL_STATS_ITEM;
        } else if (items.get(position) instanceof MilestonesHeader) {
            return MILESTONES_HEADER;
        } else if (items.get(position) instanceof MilestonesItem) {
            return MILESTONES_ITEM;
        } else if (items.get(position) instanceof TopMoversHeader) {
            return TOP_MOVERS_HEADER;
        } else if (items.get(position) instanceof TopMoverItem) {
            return TOP_MOVERS_ITEM;
        } else if (items.get(position) instanceof SubcompanyTopMoverItem) {
            return SUBCOMPANY_TOP_MOVERS_ITEM;
        } else if (items.get(position) instanceof LightLineBreak) {
            return LIGHT_LINE_BREAK;
        } else if (items.get(position) instanceof OfficeResultsHeader) {
            return OFFICE_RESULTS_HEADER;
        } else if (items.get(position) instanceof TeamResultsHeader) {
            return TEAM_RESULTS_HEADER;
        } else if (items.get(position) instanceof OfficeOrTeamResultsItem) {
            return OFFICE_OR_TEAM_RESULTS_ITEM;
        } else if (items.get(position) instanceof ChallengesOfficeHeader) {
            return OFFICE_HEADER;
        } else if (items.get(position) instanceof OfficeIndividualResultsHeader) {
            return OFFICE_INDIVIDUAL_RESULTS_HEADER;
        } else if (items.get(position) instanceof IndividualResultsItem) {
            return INDIVIDUAL_RESULTS_ITEM;
        } else if (items.get(position) instanceof ChallengesExecHeader) {
            return EXEC_HEADER;
        } else if (items.get(position) instanceof OfficeOrTeamSeeAllResultsHeader) {
            return SEE_ALL_RESULTS_HEADER;
        } else if (items.get(position) instanceof IndividualResultsSeeAllHeader) {
            return INDIVIDUAL_RESULTS_SEE_ALL_HEADER;
        } else if (items.get(position) instanceof ExecIndividualResultsHeader) {
            return EXEC_INDIVIDUAL_RESULTS_HEADER;
        } else if (items.get(position) instanceof OfficeResultsSeeAllButton) {
            return OFFICE_RESULTS_SEE_ALL_BUTTON;
        } else if (items.get(position) instanceof SubcompanyOfficeResultsSeeAllButton) {
            return SUBCOMPANY_OFFICE_RESULTS_SEE_ALL_BUTTON;
        } else if (items.get(position) instanceof TeamResultsSeeAllButton) {
            return TEAM_RESULTS_SEE_ALL_BUTTON;
        } else if (items.get(position) instanceof SubcompanyTeamResultsSeeAllButton) {
            return SUBCOMPANY_TEAM_RESULTS_SEE_ALL_BUTTON;
        } else if (items.get(position) instanceof SubcompanyResultsSeeAllButton) {
            return SUB_COMPANY_SEE_ALL_BUTTON;
        } else if (items.get(position) instanceof ExecIndividualResultsSeeAllButton) {
            return EXEC_INDIVIDUAL_RESULTS_SEE_ALL_BUTTON;
        } else if (items.get(position) instanceof OfficeIndividualResultsSeeAllButton) {
            return OFFICE_INDIVIDUAL_RESULTS_SEE_ALL_BUTTON;
        } else if (items.get(position) instanceof SubcompResultsSeeAllButton) {
            return SUBCOMP_RESULTS_SEE_ALL_BUTTON;
        } else {
            // Any object of another class in items stops the list from rendering, so callers may
            // add only the model types tested above.
            throw new IllegalArgumentException("Challenges Recycler Adapter must contain objects specified in spec");
        }
    }

    /**
     * Creates an empty holder for a view type: inflates the row layout into the parent without
     * attaching it, since RecyclerView attaches it itself, then wraps it in the holder class for
     * that type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Stays null for a viewType that no case handles.
        RecyclerView.ViewHolder holder = null;

        // Inflating from the parent's context gives the rows the parent's theme.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (viewType) {
            // Main header rows for the company, an office, an exec team, a subcompany and a
            // subcomp each have their own holder class, even where they share a layout.
            case COMPANY_HEADER:
                View companyHeaderView = inflater.inflate(R.layout.challenges_row_main_header, viewGroup, false);
                holder = new PPChallengesMainHeaderCompanyViewHolder(companyHeaderView);
                break;
            case OVERALL_STATS_HEADER:
                View overallStatsHeaderView = inflater.inflate(R.layout.challenges_row_overall_stats_header, viewGroup, false);
                holder = new PPChallengesOverallStatsHeaderViewHolder(overallStatsHeaderView);
                break;
            case OVERALL_STATS_ITEM:
                View statView = inflater.inflate(R.layout.challenges_row_stat, viewGroup, false);
                holder = new PPChallengesOverallStatsItemViewHolder(statView);
                break;
            case MILESTONES_HEADER:
                View milestonesHeaderView = inflater.inflate(R.layout.challenges_row_milestones_header, viewGroup, false);
                holder = new PPChallengesMilestonesHeaderViewHolder(milestonesHeaderView);
                break;
            case MILESTONES_ITEM:
                View milestoneView = inflater.inflate(R.layout.challenges_row_milestone, viewGroup, false);
                holder = new PPChallengesMilestonesItemViewHolder(milestoneView);
                break;
            case TOP_MOVERS_HEADER:
                View topMoversHeaderView = inflater.inflate(R.layout.challenges_row_top_movers_header, viewGroup, false);
                // Header holders with a points toggle also get the context, this adapter and the
                // current points flags. The flags are copied in at creation, so a holder that is
                // later recycled keeps the values it was built with.
                holder = new PPChallengesTopMoversHeaderViewHolder(topMoversHeaderView, context, this, topMoversPointsEnabled, showPoints);
                break;
            case TOP_MOVERS_ITEM:
                View topMoverView = inflater.inflate(R.layout.challenges_row_top_mover, viewGroup, false);
                holder = new PPChallengesTopMoverItemViewHolder(topMoverView);
                break;
            case LIGHT_LINE_BREAK:
                View lineBreakView = inflater.inflate(R.layout.light_line_break, viewGroup, false);
                holder = new PPChallengesLightLineBreakViewHolder(lineBreakView);
                break;
            case OFFICE_RESULTS_HEADER:
                // Office results headers and team results headers inflate the same layout but are
                // different view types, so each keeps its own holder class.
                View officeResultsHeaderView = inflater.inflate(R.layout.challenges_row_office_or_team_results_header, viewGroup, false);
                holder = new PPChallengesOfficeResultsHeaderViewHolder(officeResultsHeaderView, context, this, officeResultsPointsEnabled, showPoints);
                break;
            case OFFICE_OR_TEAM_RESULTS_ITEM:
                View resultsItemView = inflater.inflate(R.layout.challenges_row_office_or_team_results, viewGroup, false);
                holder = new PPChallengesResultsItemViewHolder(resultsItemView);
                break;
            case OFFICE_HEADER:
                View officeHeaderView = inflater.inflate(R.layout.challenges_row_main_header_office, viewGroup, false);
                holder = new PPChallengesMainHeaderOfficeViewHolder(officeHeaderView);
                break;
            case OFFICE_INDIVIDUAL_RESULTS_HEADER:
                View officeIndividualHeaderView = inflater.inflate(R.layout.challenges_row_individual_results_header, viewGroup, false);
                holder = new PPChallengesOfficeIndividualResultsHeaderViewHolder(officeIndividualHeaderView, context, this, individualResultsPointsEnabled, showPoints);
                break;
            case INDIVIDUAL_RESULTS_ITEM:
                View individualResultsItemView = inflater.inflate(R.layout.challenges_row_individual_results, viewGroup, false);
                holder = new PPChallengesIndividualResultsItemViewHolder(individualResultsItemView);
                break;
            case EXEC_HEADER:
                View execHeaderView = inflater.inflate(R.layout.challenges_row_main_header_exec, viewGroup, false);
                holder = new PPChallengesMainHeaderExecViewHolder(execHeaderView);
                break;
            case SEE_ALL_RESULTS_HEADER:
                View seeAllResultsHeaderView = inflater.inflate(R.layout.challenges_row_office_or_team_see_all_results_header, viewGroup, false);
                // The see-all results header takes teamResultsPointsEnabled, so it follows the
                // team toggle state rather than the office one.
                holder = new PPChallengesSeeAllResultsHeaderViewHolder(seeAllResultsHeaderView, context, this, teamResultsPointsEnabled, showPoints);
                break;
            case TEAM_RESULTS_HEADER:
                View teamResultsHeaderView = inflater.inflate(R.layout.challenges_row_office_or_team_results_header, viewGroup, false);
                holder = new PPChallengesTeamResultsHeaderViewHolder(teamResultsHeaderView, context, this, teamResultsPointsEnabled, showPoints);
                break;
            case INDIVIDUAL_RESULTS_SEE_ALL_HEADER:
                View seeAllIndividualHeaderView = inflater.inflate(R.layout.challenges_row_individual_results_see_all_header, viewGroup, false);
                // The see-all individual header and the two individual results headers below all
                // start from individualResultsPointsEnabled.
                holder = new PPChallengesSeeAllIndividualResultsHeaderViewHolder(seeAllIndividualHeaderView, context, this, individualResultsPointsEnabled, showPoints);
                break;
            case EXEC_INDIVIDUAL_RESULTS_HEADER:
                View execIndividualHeaderView = inflater.inflate(R.layout.challenges_row_individual_results_header, viewGroup, false);
                holder = new PPChallengesExecIndividualResultsHeaderViewHolder(execIndividualHeaderView, context, this, individualResultsPointsEnabled, showPoints);
                break;
            case OFFICE_RESULTS_SEE_ALL_BUTTON:
                // Every see-all button type shares this single layout; only the holder class, and
                // so the click target set at bind time, differs.
                View officeSeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesOfficeResultsSeeAllButtonViewHolder(officeSeeAllButtonView);
                break;
            case TEAM_RESULTS_SEE_ALL_BUTTON:
                View teamSeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesTeamResultsSeeAllButtonViewHolder(teamSeeAllButtonView);
                break;
            case EXEC_INDIVIDUAL_RESULTS_SEE_ALL_BUTTON:
                View execIndividualSeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesExecIndividualResultsSeeAllButtonViewHolder(execIndividualSeeAllButtonView);
                break;
            case OFFICE_INDIVIDUAL_RESULTS_SEE_ALL_BUTTON:
                View officeIndividualSeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesOfficeIndividualResultsSeeAllButtonViewHolder(officeIndividualSeeAllButtonView);
                break;
            case SUB_COMPANY_SEE_ALL_BUTTON:
                View subcompanySeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesSubcompanyResultsSeeAllButtonViewHolder(subcompanySeeAllButtonView);
                break;
            case SUB_COMP_SEE_ALL_BUTTON:
                View subcompSeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesSubcompResultsSeeAllButtonViewHolder(subcompSeeAllButtonView);
                break;
            case SUBCOMPANY_HEADER:
                // The subcompany header reuses the company header layout.
                View subcompanyHeaderView = inflater.inflate(R.layout.challenges_row_main_header, viewGroup, false);
                holder = new PPChallengesMainHeaderSubcompanyViewHolder(subcompanyHeaderView);
                break;
            case SUBCOMPANY_TEAM_RESULTS_SEE_ALL_BUTTON:
                View subcompanyTeamSeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesSubcompanyTeamResultsSeeAllButtonViewHolder(subcompanyTeamSeeAllButtonView);
                break;
            case SUBCOMPANY_OFFICE_RESULTS_SEE_ALL_BUTTON:
                View subcompanyOfficeSeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesSubcompanyOfficeResultsSeeAllButtonViewHolder(subcompanyOfficeSeeAllButtonView);
                break;
            case SUBCOMP_RESULTS_SEE_ALL_BUTTON:
                View subcompResultsSeeAllButtonView = inflater.inflate(R.layout.challenges_row_see_all_button, viewGroup, false);
                holder = new PPChallengesSubcompResultsSeeAllButtonViewHolder(subcompResultsSeeAllButtonView);
                break;
            case SUBCOMP_HEADER:
                // The subcomp header reuses the exec header layout.
                View subcompHeaderView = inflater.inflate(R.layout.challenges_row_main_header_exec, viewGroup, false);
                holder = new PPChallengesMainHeaderSubcompViewHolder(subcompHeaderView);
                break;
            case SUBCOMPANY_TOP_MOVERS_ITEM:
                // Subcompany top movers reuse the top mover layout with their own holder.
                View subcompanyTopMoverView = inflater.inflate(R.layout.challenges_row_top_mover, viewGroup, false);
                holder = new PPChallengesSubcompanyTopMoverItemViewHolder(subcompanyTopMoverView);
                break;
        }

        return holder;
    }

    /**
     * Fills a holder from the model at position. The switch is on the holder's own view type, set
     * when it was created, and the row is then cast to the model class that getItemViewType paired
     * with that type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // If a row's class changed without a notify call, the cast in the matching case throws
        // ClassCastException.
        switch (viewHolder.getItemViewType()) {
            case COMPANY_HEADER:
                PPChallengesMainHeaderCompanyViewHolder companyHolder = (PPChallengesMainHeaderCompanyViewHolder) viewHolder;
                ChallengesCompanyHeader companyHeader = (ChallengesCompanyHeader) items.get(position);
                // Header rows hand over the challenge totals and percent complete, plus the
                // FragmentManager, to the holder.
                companyHolder.setData(context, companyHeader.title, companyHeader.challengeDistance, companyHeader.challengeDistanceAchieved, companyHeader.percentComplete, fm);
                break;
            // The overall stats, milestones and top movers headers, and line breaks, have no
            // per-row data, so nothing is bound for them.
            case OVERALL_STATS_HEADER:
                break;
            case OVERALL_STATS_ITEM:
                PPChallengesOverallStatsItemViewHolder statHolder = (PPChallengesOverallStatsItemViewHolder) viewHolder;
                OverallStatsItem statItem = (OverallStatsItem) items.get(position);
                statHolder.setData(statItem.icon, statItem.value, statItem.title);
                break;
            case MILESTONES_HEADER:
                break;
            case MILESTONES_ITEM:
                PPChallengesMilestonesItemViewHolder milestoneHolder = (PPChallengesMilestonesItemViewHolder) viewHolder;
                MilestonesItem milestoneItem = (MilestonesItem) items.get(position);
                // Milestone rows also receive this adapter, along with the ids and high-five data
                // of the milestone.
                milestoneHolder.setData(this, context, milestoneItem.userName, milestoneItem.date, milestoneItem.teamName,
                        milestoneItem.userImageUrl, milestoneItem.milestoneImageUrl, milestoneItem.athleteId, milestoneItem.execTeamId,
                        milestoneItem.officeId, milestoneItem.highFiveData, milestoneItem.milestoneId);
                break;
            case TOP_MOVERS_HEADER:
                break;
            case TOP_MOVERS_ITEM:
                PPChallengesTopMoverItemViewHolder topMoverHolder = (PPChallengesTopMoverItemViewHolder) viewHolder;
                TopMoverItem topMoverItem = (TopMoverItem) items.get(position);
                // usePoints on the item was set by the last TOP_MOVERS sort, so the row shows
                // whichever metric the list was last ranked by.
                topMoverHolder.setData(context, topMoverItem.userName, topMoverItem.distance, topMoverItem.teamName,
                        topMoverItem.userImageUrl, topMoverItem.athleteId, topMoverItem.execTeamId,
                        topMoverItem.officeId, topMoverItem.points, topMoverItem.usePoints, fm);
                break;
            case LIGHT_LINE_BREAK:
                break;
            case OFFICE_RESULTS_HEADER:
                PPChallengesOfficeResultsHeaderViewHolder officeResultsHeaderHolder = (PPChallengesOfficeResultsHeaderViewHolder) viewHolder;
                OfficeResultsHeader officeResultsHeader = (OfficeResultsHeader) items.get(position);
                // The office results header receives the current normalization flags and
                // officeResultsPointsEnabled each time it is bound, so rebinding reflects
                // setNormalized and toggle changes.
                officeResultsHeaderHolder.setData(normalized, officeResultsHeader.title, officeResultsPointsEnabled, normalizedMilesActive);
                break;
            case OFFICE_OR_TEAM_RESULTS_ITEM:
                Log.i(TAG, "Office Team Item");
                PPChallengesResultsItemViewHolder resultsItemHolder = (PPChallengesResultsItemViewHolder) viewHolder;
                OfficeOrTeamResultsItem resultsItem = (OfficeOrTeamResultsItem) items.get(position);
                // The boxed numeric fields are unboxed with doubleValue, so each of them must be
                // non-null. ranking and usePoints were written by the last OFFICE or TEAM sort.
                resultsItemHolder.setData(context, normalized, normalizedMilesActive, resultsItem.totalUsers,
                        resultsItem.distPerTotal.doubleValue(), resultsItem.activeUsers,
                        resultsItem.totalMiles.doubleValue(), resultsItem.distPerActive.doubleValue(),
                        resultsItem.ranking, resultsItem.imageUrl, resultsItem.name,
                        resultsItem.distance, resultsItem.activeTotal, resultsItem.avgDistance,
                        resultsItem.officeId, resultsItem.execId, resultsItem.points.doubleValue(),
                        resultsItem.normalizedPoints.doubleValue(), resultsItem.usePoints, resultsItem.normalizedPointsActive.doubleValue(), fm, resultsItem.subcompId);
                break;
            case OFFICE_HEADER:
                PPChallengesMainHeaderOfficeViewHolder officeHeaderHolder = (PPChallengesMainHeaderOfficeViewHolder) viewHolder;
                ChallengesOfficeHeader officeHeader = (ChallengesOfficeHeader) items.get(position);
                officeHeaderHolder.setData(context, officeHeader.title, officeHeader.challengeDistance, officeHeader.challengeDistanceAchieved, officeHeader.percentComplete, officeHeader.officeImageUrl, officeHeader.officeId, fm);
                break;
            case OFFICE_INDIVIDUAL_RESULTS_HEADER:
                PPChallengesOfficeIndividualResultsHeaderViewHolder officeIndividualHeaderHolder = (PPChallengesOfficeIndividualResultsHeaderViewHolder) viewHolder;
                OfficeIndividualResultsHeader officeIndividualHeader = (OfficeIndividualResultsHeader) items.get(position);
                // The office id lets the header holder tell which office's individuals it heads.
                officeIndividualHeaderHolder.setData(officeIndividualHeader.title, officeIndividualHeader.officeId);
                break;
            case INDIVIDUAL_RESULTS_ITEM:
                PPChallengesIndividualResultsItemViewHolder individualItemHolder = (PPChallengesIndividualResultsItemViewHolder) viewHolder;
                IndividualResultsItem individualItem = (IndividualResultsItem) items.get(position);
                // Individual rows show the ranking string and usePoints flag set by the last
                // INDIVIDUAL_RESULTS sort.
                individualItemHolder.setData(context, individualItem.ranking, individualItem.imageUrl, individualItem.name,
                        individualItem.goal, individualItem.athleteType, individualItem.totalDistance, individualItem.athleteId, individualItem.points, individualItem.usePoints);
                break;
            case EXEC_HEADER:
                PPChallengesMainHeaderExecViewHolder execHeaderHolder = (PPChallengesMainHeaderExecViewHolder) viewHolder;
                ChallengesExecHeader execHeader = (ChallengesExecHeader) items.get(position);
                execHeaderHolder.setData(context, execHeader.title, execHeader.challengeDistance, execHeader.challengeDistanceAchieved, execHeader.percentComplete, execHeader.execImageUrl, execHeader.execId, fm);
                break;
            case SEE_ALL_RESULTS_HEADER:
                PPChallengesSeeAllResultsHeaderViewHolder seeAllResultsHeaderHolder = (PPChallengesSeeAllResultsHeaderViewHolder) viewHolder;
                OfficeOrTeamSeeAllResultsHeader seeAllResultsHeader = (OfficeOrTeamSeeAllResultsHeader) items.get(position);
                // The see-all header gets only the normalization flags and title, not a points
                // flag.
                seeAllResultsHeaderHolder.setData(normalized, normalizedMilesActive, seeAllResultsHeader.title);
                break;
            case TEAM_RESULTS_HEADER:
                PPChallengesTeamResultsHeaderViewHolder teamResultsHeaderHolder = (PPChallengesTeamResultsHeaderViewHolder) viewHolder;
                TeamResultsHeader teamResultsHeader = (TeamResultsHeader) items.get(position);
                // Unlike the see-all header, the team header is also given
                // teamResultsPointsEnabled on every bind.
                teamResultsHeaderHolder.setData(normalized, normalizedMilesActive, teamResultsHeader.title, teamResultsPointsEnabled);
                break;
            case INDIVIDUAL_RESULTS_SEE_ALL_HEADER:
                PPChallengesSeeAllIndividualResultsHeaderViewHolder seeAllIndividualHeaderHolder = (PPChallengesSeeAllIndividualResultsHeaderViewHolder) viewHolder;
                IndividualResultsSeeAllHeader seeAllIndividualHeader = (IndividualResultsSeeAllHeader) items.get(position);
                seeAllIndividualHeaderHolder.setData(seeAllIndividualHeader.title);
                break;
            case EXEC_INDIVIDUAL_RESULTS_HEADER:
                PPChallengesExecIndividualResultsHeaderViewHolder execIndividualHeaderHolder = (PPChallengesExecIndividualResultsHeaderViewHolder) viewHolder;
                ExecIndividualResultsHeader execIndividualHeader = (ExecIndividualResultsHeader) items.get(position);
                execIndividualHeaderHolder.setData(execIndividualHeader.title, execIndividualHeader.execId);
                break;
            case OFFICE_RESULTS_SEE_ALL_BUTTON:
                PPChallengesOfficeResultsSeeAllButtonViewHolder officeSeeAllButtonHolder = (PPChallengesOfficeResultsSeeAllButtonViewHolder) viewHolder;
                OfficeResultsSeeAllButton officeResultsSeeAllButton = (OfficeResultsSeeAllButton) items.get(position);
                // The office and team see-all buttons need only context and FragmentManager;
                // nothing from their model object is passed.
                officeSeeAllButtonHolder.setData(context, fm);
                break;
            case SUBCOMPANY_OFFICE_RESULTS_SEE_ALL_BUTTON:
                Log.i(TAG, "Office Results");
                PPChallengesSubcompanyOfficeResultsSeeAllButtonViewHolder subcompanyOfficeSeeAllButtonHolder = (PPChallengesSubcompanyOfficeResultsSeeAllButtonViewHolder) viewHolder;
                SubcompanyOfficeResultsSeeAllButton subcompanyOfficeResultsSeeAllButton = (SubcompanyOfficeResultsSeeAllButton) items.get(position);
                subcompanyOfficeSeeAllButtonHolder.setData(context, fm);
                break;
            case TEAM_RESULTS_SEE_ALL_BUTTON:
                PPChallengesTeamResultsSeeAllButtonViewHolder teamSeeAllButtonHolder = (PPChallengesTeamResultsSeeAllButtonViewHolder) viewHolder;
                TeamResultsSeeAllButton teamResultsSeeAllButton = (TeamResultsSeeAllButton) items.get(position);
                teamSeeAllButtonHolder.setData(context, fm);
                break;
            case SUBCOMPANY_TEAM_RESULTS_SEE_ALL_BUTTON:
                Log.i(TAG, "Team Results");
                PPChallengesSubcompanyTeamResultsSeeAllButtonViewHolder subcompanyTeamSeeAllButtonHolder = (PPChallengesSubcompanyTeamResultsSeeAllButtonViewHolder) viewHolder;
                SubcompanyTeamResultsSeeAllButton subcompanyTeamResultsSeeAllButton = (SubcompanyTeamResultsSeeAllButton) items.get(position);
                subcompanyTeamSeeAllButtonHolder.setData(context, fm);
                break;
            case EXEC_INDIVIDUAL_RESULTS_SEE_ALL_BUTTON:
                PPChallengesExecIndividualResultsSeeAllButtonViewHolder execIndividualSeeAllButtonHolder = (PPChallengesExecIndividualResultsSeeAllButtonViewHolder) viewHolder;
                ExecIndividualResultsSeeAllButton execIndividualResultsSeeAllButton = (ExecIndividualResultsSeeAllButton) items.get(position);
                // The exec and office individual see-all buttons pass the id from their model so
                // the holder knows which group to open.
                execIndividualSeeAllButtonHolder.setData(context, execIndividualResultsSeeAllButton.execId, fm);
                break;
            case OFFICE_INDIVIDUAL_RESULTS_SEE_ALL_BUTTON:
                PPChallengesOfficeIndividualResultsSeeAllButtonViewHolder officeIndividualSeeAllButtonHolder = (PPChallengesOfficeIndividualResultsSeeAllButtonViewHolder) viewHolder;
                OfficeIndividualResultsSeeAllButton officeIndividualResultsSeeAllButton = (OfficeIndividualResultsSeeAllButton) items.get(position);
                officeIndividualSeeAllButtonHolder.setData(context, officeIndividualResultsSeeAllButton.officeId, fm);
                break;
            case SUBCOMP_RESULTS_SEE_ALL_BUTTON:
                PPChallengesSubcompResultsSeeAllButtonViewHolder subcompSeeAllButtonHolder = (PPChallengesSubcompResultsSeeAllButtonViewHolder) viewHolder;
                SubcompResultsSeeAllButton subcompResultsSeeAllButton = (SubcompResultsSeeAllButton) items.get(position);
                // This passes the model's officeId field.
                subcompSeeAllButtonHolder.setData(context, subcompResultsSeeAllButton.officeId, fm);
                break;
            case SUBCOMPANY_HEADER:
                PPChallengesMainHeaderSubcompanyViewHolder subcompanyHeaderHolder = (PPChallengesMainHeaderSubcompanyViewHolder) viewHolder;
                ChallengesSubcompanyHeader subcompanyHeader = (ChallengesSubcompanyHeader) items.get(position);
                subcompanyHeaderHolder.setData(context, subcompanyHeader.title, subcompanyHeader.challengeDistance, subcompanyHeader.challengeDistanceAchieved, subcompanyHeader.percentComplete, fm);
                break;
            case SUBCOMPANY_TOP_MOVERS_ITEM:
                PPChallengesSubcompanyTopMoverItemViewHolder subcompanyTopMoverHolder = (PPChallengesSubcompanyTopMoverItemViewHolder) viewHolder;
                SubcompanyTopMoverItem subcompanyTopMoverItem = (SubcompanyTopMoverItem) items.get(position);
                // Bound like the ordinary top mover row, from the subcompany model's fields.
                subcompanyTopMoverHolder.setData(context, subcompanyTopMoverItem.userName, subcompanyTopMoverItem.distance,
                        subcompanyTopMoverItem.teamName, subcompanyTopMoverItem.userImageUrl,
                        subcompanyTopMoverItem.athleteId, subcompanyTopMoverItem.execTeamId,
                        subcompanyTopMoverItem.officeId, subcompanyTopMoverItem.points,
                        subcompanyTopMoverItem.usePoints, fm);
                break;
            case SUBCOMP_HEADER:
                PPChallengesMainHeaderSubcompViewHolder subcompHeaderHolder = (PPChallengesMainHeaderSubcompViewHolder) viewHolder;
                ChallengesSubcompHeader subcompHeader = (ChallengesSubcompHeader) items.get(position);
                // Unlike the other main headers, this one passes FragmentManager before the office
                // id and image URL.
                subcompHeaderHolder.setData(context, subcompHeader.title, subcompHeader.challengeDistance, subcompHeader.challengeDistanceAchieved, subcompHeader.percentComplete, fm, subcompHeader.officeId, subcompHeader.officeImageUrl);
                break;


        }
    }

    /**
     * Chooses which source list sort reorders and which comparator fields it uses.
     */
    public enum sortTypes {
        TEAM, OFFICE, INDIVIDUAL_RESULTS, TOP_MOVERS, SUBCOMPANY_TOP_MOVERS
    }


    /**
     * Reorders the rows from firstIndex to lastIndex, both inclusive, which hold one section's
     * items with a LightLineBreak between each pair. It removes the breaks, sorts the source list
     * for type in descending order of the chosen metric, writes the sorted entries over the range
     * from the list's first entry, then inserts a break after each row but the last. The source
     * list must hold at least as many entries as the range has item rows, or get throws
     * IndexOutOfBoundsException.
     */
    private void sort(int firstIndex, int lastIndex, final boolean usePoints, sortTypes type) {
        // run through section in items and remove Line Breaks
        int lineBreakCount = 0;
        // subList excludes lastIndex, which is fine because that slot is the last item row, not a
        // break. Removing through the sub-list iterator removes from items, shifting later rows
        // left.
        for (Iterator<Object> iter = items.subList(firstIndex, lastIndex).iterator(); iter.hasNext(); ) {
            if (iter.next() instanceof LightLineBreak) {
                iter.remove();
                lineBreakCount++;
            }
        }

        // the sortable range shrinks by the number of removed line breaks
        lastIndex = lastIndex - lineBreakCount;

        // lastIndex now points at the last item row after removal. For example, rows 10 to 14 as
        // A, break, B, break, C lose two breaks, so lastIndex goes from 14 to 12 and rows 10 to 12
        // are A, B, C.
        Log.i(TAG, "sorting from " + firstIndex + " to " + lastIndex);
        Log.i(TAG, "sorting usePoints: " + usePoints);

        // Shared loop counter for the ranking pass and the copy pass of each case.
        int index;
        switch (type) {
            case OFFICE:
                // Sorts officeResults itself, so the caller's list is reordered too.
                Collections.sort(officeResults, new Comparator<OfficeOrTeamResultsItem>() {
                    @Override
                    public int compare(OfficeOrTeamResultsItem lhs, OfficeOrTeamResultsItem rhs) {
                        double compared = 0;

                        // The metric depends on usePoints and both normalization flags. The points
                        // branch and the distance branch test the same flag combinations in
                        // different orders but pick matching fields.
                        if (usePoints) {
                            if (!normalized && !normalizedMilesActive) {
                                compared = lhs.points - rhs.points;
                            } else if (normalized && !normalizedMilesActive) {
                                compared = lhs.normalizedPoints - rhs.normalizedPoints;
                            } else if (!normalized && normalizedMilesActive) {
                                compared = lhs.normalizedPointsActive - rhs.normalizedPointsActive;
                            }
                        } else {
                            if (!normalized && !normalizedMilesActive) {
                                compared = lhs.totalMiles - rhs.totalMiles;
                            } else if (!normalized && normalizedMilesActive) {
                                compared = lhs.distPerActive - rhs.distPerActive;
                            } else if (normalized && !normalizedMilesActive) {
                                compared = lhs.distPerTotal - rhs.distPerTotal;
                            }
                        }
                        // Maps the difference to a descending order: lhs.points 120 against
                        // rhs.points 80 gives 40, returns -1, and puts lhs first. Returning a sign
                        // rather than casting the double avoids truncating differences such as 0.4
                        // to 0.
                        return compared == 0 ? 0 : (compared > 0 ? -1 : 1);
                    }
                });
                // Ranks follow list position after sorting: three offices become "1.", "2." and
                // "3.". usePoints is stored on each entry so that binding shows the metric that
                // was sorted on.
                for (index = 0; index < officeResults.size(); index++) {
                    officeResults.get(index).ranking = (index + 1) + ".";
                    officeResults.get(index).usePoints = usePoints;
                }
                // Copies from the start of officeResults into the range, so the section shows the
                // top entries and any extra list entries stay out of items.
                int officeIndex = 0;
                for (index = firstIndex; index <= lastIndex; index++) {
                    items.set(index, officeResults.get(officeIndex));
                    officeIndex++;
                }
                break;
            case TEAM:
                // Same steps as the OFFICE case, applied to teamResults.
                Collections.sort(teamResults, new Comparator<OfficeOrTeamResultsItem>() {
                    @Override
                    public int compare(OfficeOrTeamResultsItem lhs, OfficeOrTeamResultsItem rhs) {
                        double compared = 0;

                        if (usePoints) {
                            if (!normalized && !normalizedMilesActive) {
                                compared = lhs.points - rhs.points;
                            } else if (normalized && !normalizedMilesActive) {
                                compared = lhs.normalizedPoints - rhs.normalizedPoints;
                            } else if (!normalized && normalizedMilesActive) {
                                compared = lhs.normalizedPointsActive - rhs.normalizedPointsActive;
                            }
                        } else {
                            if (!normalized && !normalizedMilesActive) {
                                compared = lhs.totalMiles - rhs.totalMiles;
                            } else if (!normalized && normalizedMilesActive) {
                                compared = lhs.distPerActive - rhs.distPerActive;
                            } else if (normalized && !normalizedMilesActive) {
                                compared = lhs.distPerTotal - rhs.distPerTotal;
                            }
                        }
                        // Descending order, as in the office comparator.
                        return compared == 0 ? 0 : (compared > 0 ? -1 : 1);
                    }
                });

                // Ranks and usePoints are written into the shared team entries.
                for (index = 0; index < teamResults.size(); index++) {
                    teamResults.get(index).ranking = (index + 1) + ".";
                    teamResults.get(index).usePoints = usePoints;
                }
                int teamIndex = 0;
                // Overwrites the range with the top team entries.
                for (index = firstIndex; index <= lastIndex; index++) {
                    items.set(index, teamResults.get(teamIndex));
                    teamIndex++;
                }
                break;
            case TOP_MOVERS:
                // Top movers compare points or distance only; the normalization flags play no part
                // here.
                Collections.sort(topMovers, new Comparator<TopMoverItem>() {
                    @Override
                    public int compare(TopMoverItem lhs, TopMoverItem rhs) {
                        double compared;
                        if (usePoints) {
                            compared = lhs.points - rhs.points;
                        } else {
                            compared = lhs.distance - rhs.distance;
                        }
                        return compared == 0 ? 0 : (compared > 0 ? -1 : 1);
                    }
                });

                // Top movers get no ranking string, only the usePoints flag that binding reads.
                for (index = 0; index < topMovers.size(); index++) {
                    topMovers.get(index).usePoints = usePoints;
                }
                int topMoverIndex = 0;
                // Fills the range from the start of the sorted topMovers.
                for (index = firstIndex; index <= lastIndex; index++) {
                    items.set(index, topMovers.get(topMoverIndex));
                    topMoverIndex++;
                }
                break;
            case SUBCOMPANY_TOP_MOVERS:
                // Same as TOP_MOVERS, for the subcompany list chosen by toggleTopMovers.
                Collections.sort(subcompanyTopMovers, new Comparator<SubcompanyTopMoverItem>() {
                    @Override
                    public int compare(SubcompanyTopMoverItem lhs, SubcompanyTopMoverItem rhs) {
                        double compared;
                        if (usePoints) {
                            compared = lhs.points - rhs.points;
                        } else {
                            compared = lhs.distance - rhs.distance;
                        }
                        return compared == 0 ? 0 : (compared > 0 ? -1 : 1);
                    }
                });

                // Only usePoints is updated; no ranking string is written.
                for (index = 0; index < subcompanyTopMovers.size(); index++) {
                    subcompanyTopMovers.get(index).usePoints = usePoints;
                }
                int subcompanyTopMoverIndex = 0;
                // Fills the range from the start of the sorted subcompanyTopMovers.
                for (index = firstIndex; index <= lastIndex; index++) {
                    items.set(index, subcompanyTopMovers.get(subcompanyTopMoverIndex));
                    subcompanyTopMoverIndex++;
                }
                break;
            case INDIVIDUAL_RESULTS:
                // Individuals compare points or totalDistance only, descending.
                Collections.sort(individualResults, new Comparator<IndividualResultsItem>() {
                    @Override
                    public int compare(IndividualResultsItem lhs, IndividualResultsItem rhs) {
                        double compared;
                        if (usePoints) {
                            compared = lhs.points - rhs.points;
                        } else {
                            compared = lhs.totalDistance - rhs.totalDistance;
                        }
                        return compared == 0 ? 0 : (compared > 0 ? -1 : 1);
                    }
                });

                // Ranks restart at "1." for the whole sorted individual list.
                for (index = 0; index < individualResults.size(); index++) {
                    individualResults.get(index).ranking = (index + 1) + ".";
                    individualResults.get(index).usePoints = usePoints;
                }
                int individualIndex = 0;
                // Overwrites the range with the top individuals.
                for (index = firstIndex; index <= lastIndex; index++) {
                    items.set(index, individualResults.get(individualIndex));
                    individualIndex++;
                }
                break;
        }

        // put line breakers back in
        ListIterator<Object> listIterator = items.subList(firstIndex, lastIndex).listIterator();
        // Each add inserts after the row just returned and moves the iterator past the new break,
        // so each row gets exactly one break. The sub-list ends before lastIndex, so the last row
        // gets none: A, B, C at 10 to 12 become A, break, B, break, C at 10 to 14, the same row
        // count as before the sort.
        while (listIterator.hasNext()) {
            listIterator.next();
            listIterator.add(new LightLineBreak());
        }
    }

    /**
     * Records the team points choice, then re-sorts the team section that starts at
     * adapterPosition and redraws it.
     */
    public void toggleTeamResults(boolean showPoints, int adapterPosition) {
        teamResultsPointsEnabled = showPoints;
        reorderData(adapterPosition, showPoints, sortTypes.TEAM);
    }

    /**
     * Records the office points choice, then re-sorts the office section that starts at
     * adapterPosition and redraws it.
     */
    public void toggleOfficeResults(boolean showPoints, int adapterPosition) {
        officeResultsPointsEnabled = showPoints;
        reorderData(adapterPosition, showPoints, sortTypes.OFFICE);
    }

    /**
     * Records the points choice for top movers, shared by both top mover lists.
     */
    public void toggleTopMovers(boolean showPoints, int adapterPosition) {
        topMoversPointsEnabled = showPoints;
        // A non-empty subcompany list takes precedence, so once it has entries the plain topMovers
        // list is never sorted here.
        reorderData(adapterPosition, showPoints, subcompanyTopMovers.size() > 0 ? sortTypes.SUBCOMPANY_TOP_MOVERS : sortTypes.TOP_MOVERS);
    }

    /**
     * Records the individual points choice, then re-sorts the individual section that starts at
     * adapterPosition and redraws it.
     */
    public void toggleIndividualResults(boolean showPoints, int adapterPosition) {
        individualResultsPointsEnabled = showPoints;
        reorderData(adapterPosition, showPoints, sortTypes.INDIVIDUAL_RESULTS);
    }


    /**
     * Finds the section to sort and redraws it. adapterPosition must be the section's first item
     * row, since sort writes the top-ranked entry there. The scan moves forward while rows match
     * that row's type or are line breaks, and ends the range just before the first other row.
     */
    private void reorderData(int adapterPosition, boolean showPoints, sortTypes type) {
        // lastIndex stays at adapterPosition if the very next row is of another type, so only that
        // one row is rewritten.
        int lastIndex = adapterPosition;
        // Set whenever the scan passes a matching row without stopping, which tells an unfinished
        // scan apart from a one-row section.
        boolean thereIsMoreThanOneItem = false;
        // find last index to be sorted
        for (int i = adapterPosition + 1; i < items.size(); i++) {
            // does current type match the initial adapter position type or lightLineBreak
            if (getItemViewType(i) != getItemViewType(adapterPosition) && getItemViewType(i) != LIGHT_LINE_BREAK) {
                // Example: item rows at 10, 12 and 14 with breaks at 11 and 13, then a header at
                // 15, stop the scan at i = 15 and give lastIndex 14.
                lastIndex = i - 1;
                break;
            }
            // capture all instances where is more items
            thereIsMoreThanOneItem = true;
        }

        // The scan stopped at no other row, so the section runs to the end of items; lastIndex is
        // moved to the final row.
        if (lastIndex == adapterPosition && thereIsMoreThanOneItem) {
            // if there are more than one item push lastIndex to last item
            lastIndex = items.size() - 1;
        }

        // Sorting leaves the same number of rows in the range, so the range found here is still
        // the one to redraw.
        sort(adapterPosition, lastIndex, showPoints, type);
        // A change notice is enough because the row count is unchanged. In the example above this
        // redraws 5 rows from position 10.
        notifyItemRangeChanged(adapterPosition, lastIndex - adapterPosition + 1);
    }

}
