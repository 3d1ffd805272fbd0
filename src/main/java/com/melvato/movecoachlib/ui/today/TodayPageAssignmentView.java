/*
 * Shows the day's assignment row: a header with a title, subtitle and caret, plus a collapsible
 * details section holding assignment, warm-up and cool-down text and an optional video icon.
 * updateView picks one of three modes from the page flags: a new-goal prompt, a completed workout,
 * or a regular workout day. Each mode sets the title, the subtitle, the caret and the header's
 * click action. The new-goal flag takes precedence over the completed flag. The header listener is
 * replaced on every call, so only the latest mode's action runs.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.YoutubeActivity;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.FontManager;

public class TodayPageAssignmentView extends LinearLayout {
    private static final String TAG = TodayPageAssignmentView.class.getSimpleName();
    private TextView caret;
    private TextView title;
    private TextView subtitle;
    private TextView headerTitle;
    private TextView headerIcon;
    private ImageView youtubeIcon;
    private TextView warmUpText;
    private TextView warmUpTitle;
    private TextView coolDownTitle;
    private TextView coolDownText;
    private TextView assignmentTitle;
    private TextView assignmentText;
    private View headerContainer;
    private View assignmentContainer;

    public TodayPageAssignmentView(Context context) {
        this(context, null);
    }

    public TodayPageAssignmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TodayPageAssignmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this view as the root attaches the layout and returns this view, so the
        // lookups below find the inflated children.
        View view = inflate(getContext(), R.layout.today_assignment_row_view, this);
        caret = view.findViewById(R.id.today_assignment_caret);
        title = view.findViewById(R.id.today_assignment_title);
        subtitle = view.findViewById(R.id.today_assignment_subtitle);
        headerTitle = view.findViewById(R.id.today_assignment_header_title);
        headerIcon = view.findViewById(R.id.today_assignment_icon);
        youtubeIcon = view.findViewById(R.id.youtube_icon);

        warmUpText = view.findViewById(R.id.today_assignment_assignment_warmup_text);
        warmUpTitle = view.findViewById(R.id.today_assignment_assignment_warmup_title);
        coolDownTitle = view.findViewById(R.id.today_assignment_assignment_cooldown_title);
        coolDownText = view.findViewById(R.id.today_assignment_assignment_cooldown_text);
        assignmentTitle = view.findViewById(R.id.today_assignment_assignment_title);
        assignmentText = view.findViewById(R.id.today_assignment_assignment_text);

        headerContainer = view.findViewById(R.id.today_assignment_header_container);
        assignmentContainer = view.findViewById(R.id.today_assignment_assignment_layout);
        // The caret and header icon use the icon font so that their glyph strings draw as icons.
        FontManager.setTypeface(caret, FontManager.FONTAWESOME);
        FontManager.setTypeface(title, R.font.today_page_assignment);
        FontManager.setTypeface(subtitle, R.font.today_page_assignment_subtitle);
        FontManager.setTypeface(headerTitle, R.font.today_page_subheader);
        FontManager.setTypeface(headerIcon, FontManager.FONTAWESOME);
        FontManager.setTypeface(warmUpTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(warmUpText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(coolDownTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(coolDownText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(assignmentTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(assignmentText, FontManager.OPENSANS_REGULAR);
    }

    public void updateView(final TodayPageData todayPageData) {
        // Reset what the regular-day branch may change, so no earlier state carries over.
        subtitle.setVisibility(VISIBLE);
        // The video icon is hidden by default and shown again only in the regular branch when a
        // video link is present.
        youtubeIcon.setVisibility(GONE);
        // The details start collapsed on every update, which matches the down caret that the
        // regular branch sets.
        assignmentContainer.setVisibility(GONE);
        if (todayPageData.pageFlags.showNewGoal == 1) { // New account, no goal selected
            title.setText(getResources().getString(R.string.today_no_goal_title));
            title.setTextColor(getResources().getColor(R.color.today_page_assignment_new_goal));
            title.invalidate();
            subtitle.setText(todayPageData.noGoalMessage);
            // A right caret marks a header that opens another screen instead of expanding.
            setCaretRight();

            headerContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //open url
                    String addGoalUrl = String.format(RuncoachAPI.ADD_GOAL_URL, SharedPrefs.getUser().userId);
                    String title = TodayPageAssignmentView.this.getContext().getString(R.string.set_goal_button);
                    // Opens the add-goal web page, whose URL is the API template filled with the
                    // stored user's id, with the set-goal button text as the page title.
                    PPWebViewActivity.startActivity(TodayPageAssignmentView.this.getContext(), addGoalUrl, title, true, false);
                }
            });
        } else if (todayPageData.pageFlags.completed == 1) { // Workout completed
            // The completed title is a fixed literal, and the subtitle names the finished
            // assignment.
            title.setText("COMPLETED");
            title.setTextColor(getResources().getColor(R.color.today_page_assignment_completed));
            subtitle.setText(todayPageData.assignment.name);
            setCaretRight();

            // The header opens the summary of the completed workout, which is identified by the
            // page data's completed value converted to a string.
            headerContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open completed workout summary activity if right arrow is showing
                    WorkoutSummaryActivity.startWorkoutSummary(TodayPageAssignmentView.this.getContext(),
                            String.valueOf(todayPageData.completed), true, false);
                }
            });
        } else { // Regular workout day
            title.setText(todayPageData.assignment.name);
            title.setTextColor(getResources().getColor(R.color.today_page_assignment_workout));
            // Subtitle is made visible at the top of updateView. Only this branch may hide it
            // again.
            if (!TextUtils.isEmpty(todayPageData.assignment.workoutDisplay)) {
                subtitle.setVisibility(VISIBLE);
                subtitle.setText(todayPageData.assignment.workoutDisplay);
            } else {
                subtitle.setVisibility(GONE);
            }
            // A down caret shows that tapping the header expands the collapsed details.
            setCaretDown();

            headerContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle the workout details
                    switch (assignmentContainer.getVisibility()) {
                        // Each tap flips between the two states in this switch and keeps the caret
                        // in step with the section: up while it is open, down while it is closed.
                        case View.VISIBLE:
                            TodayPageAssignmentView.this.setCaretDown();
                            assignmentContainer.setVisibility(GONE);
                            break;
                        case View.GONE:
                            TodayPageAssignmentView.this.setCaretUp();
                            assignmentContainer.setVisibility(VISIBLE);
                            break;
                        // INVISIBLE ends up here and leaves the section as it is; only VISIBLE and
                        // GONE toggle.
                        default:
                            break;
                    }
                }
            });

            // TextUtils.isEmpty treats both null and "" as empty, so the icon appears only for a
            // non-empty video link.
            if (!TextUtils.isEmpty(todayPageData.assignment.workout.video)) {
                youtubeIcon.setVisibility(VISIBLE);
                youtubeIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap passes the workout's video link to the YouTube screen.
                        YoutubeActivity.startActivity(TodayPageAssignmentView.this.getContext(),
                                todayPageData.assignment.workout.video);
                    }
                });
            } else {
                youtubeIcon.setVisibility(GONE);
            }

            // Each details part is shown together with its heading only when it has text, so an
            // empty part leaves no bare heading; the warm-up and cool-down blocks below follow the
            // same rule.
            if (!TextUtils.isEmpty(todayPageData.assignment.workout.assignment)) {
                assignmentText.setText(todayPageData.assignment.workout.assignment);
                assignmentText.setVisibility(VISIBLE);
                assignmentTitle.setVisibility(VISIBLE);
            } else {
                assignmentTitle.setVisibility(GONE);
                assignmentText.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(todayPageData.assignment.workout.warmUp)) {
                warmUpText.setText(todayPageData.assignment.workout.warmUp);
                warmUpText.setVisibility(VISIBLE);
                warmUpTitle.setVisibility(VISIBLE);
            } else {
                warmUpText.setVisibility(GONE);
                warmUpTitle.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(todayPageData.assignment.workout.coolDown)) {
                coolDownText.setText(todayPageData.assignment.workout.coolDown);
                coolDownText.setVisibility(VISIBLE);
                coolDownTitle.setVisibility(VISIBLE);
            } else {
                coolDownText.setVisibility(GONE);
                coolDownTitle.setVisibility(GONE);
            }
        }
    }

    /**
     * The caret glyphs come from the icon font, so each caret setter applies that font again along
     * with the new text.
     */
    public void setCaretUp() {
        caret.setText(R.string.fa_top_caret);
        FontManager.setTypeface(this.caret, FontManager.FONTAWESOME);
    }

    public void setCaretDown() {
        caret.setText(R.string.fa_bottom_caret);
        FontManager.setTypeface(this.caret, FontManager.FONTAWESOME);
    }

    public void setCaretRight() {
        caret.setText(R.string.fa_right_caret);
        FontManager.setTypeface(this.caret, FontManager.FONTAWESOME);
    }

    /**
     * Sets the title text directly; the next updateView call overwrites it.
     */
    public void setTitle(String title) {
        this.title.setText(title);
    }
}
