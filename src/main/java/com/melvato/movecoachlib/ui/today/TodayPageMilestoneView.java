/*
 * Shows one milestone page in one of two modes. Normally it shows the current and next badges side
 * by side with the distance still to go; when there is no next milestone it shows the current
 * badge alone in the center. updateView picks the mode from nextMilestone. Each mode sets the
 * visibility of all four views it switches, so one instance can change modes on later calls.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.util.FontManager;

public class TodayPageMilestoneView extends LinearLayout {
  private static final String TAG = TodayPageMilestoneView.class.getSimpleName();

  private ImageView centerMilestone;
  private ImageView leftMilestone;
  private ImageView rightMilestone;

  private View milestoneInfoContainer;
  private TextView milestoneStatsTextView;
  private TextView milestoneVerbTextView;

  public TodayPageMilestoneView(Context context) {
    this(context, null);
  }

  public TodayPageMilestoneView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * All constructors end here; the layout must be inflated before the badge and text views are
   * looked up.
   */
  public TodayPageMilestoneView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(getContext(), R.layout.today_milestone_row_view, this);

    centerMilestone = (ImageView) findViewById(R.id.milestone_center_badge);
    leftMilestone = (ImageView) findViewById(R.id.milestone_left_badge);
    rightMilestone = (ImageView) findViewById(R.id.milestone_right_badge);

    milestoneInfoContainer = findViewById(R.id.milestone_progress_container);
    milestoneStatsTextView = (TextView) findViewById(R.id.milestone_progress_distance);
    milestoneVerbTextView = (TextView) findViewById(R.id.milestone_progress_unit);

    FontManager.setTypeface(milestoneStatsTextView, R.font.today_page_milestone_stat);
    FontManager.setTypeface(milestoneVerbTextView, R.font.today_page_milestone_verb);
  }

  public void updateView(TodayPageData.MilestoneData milestoneData) {
    //if there are no more future milestones we want to center the image left to right
    //and not display the milestone distance graphic
    if (TextUtils.isEmpty(milestoneData.nextMilestone)) {
      showOneCenteredMilestone(milestoneData.currentMilestoneImageUrl);
    }
    else {
      showFullMilestoneView(milestoneData);
    }
  }

  private void showFullMilestoneView(TodayPageData.MilestoneData milestoneData) {
    // Hiding the center badge matters when this view was last shown in centered mode.
    centerMilestone.setVisibility(View.GONE);

    milestoneInfoContainer.setVisibility(View.VISIBLE);
    leftMilestone.setVisibility(View.VISIBLE);
    rightMilestone.setVisibility(View.VISIBLE);

    // Badges in the full view may come from the memory cache and keep their transformed result on
    // disk.
    Glide.with(getContext()).load(milestoneData.currentMilestoneImageUrl)
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.RESULT)
        .into(leftMilestone);

    // nextMilestone also serves as the image URL for the right badge.
    Glide.with(getContext()).load(milestoneData.nextMilestone)
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.RESULT)
        .into(rightMilestone);

    milestoneStatsTextView.setText(milestoneData.distanceToNext);
    milestoneVerbTextView.setText(milestoneData.currentMilestoneVerb);
  }

  private void showOneCenteredMilestone(String milestoneUrl) {
    centerMilestone.setVisibility(View.VISIBLE);

    // The centered badge bypasses both the memory and disk caches, so it is fetched fresh each
    // time this path runs.
    Glide.with(getContext()).load(milestoneUrl)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .into(centerMilestone);

    milestoneInfoContainer.setVisibility(View.GONE);
    leftMilestone.setVisibility(View.GONE);
    rightMilestone.setVisibility(View.GONE);
  }
}
