/*
 * Shows the user's milestones as a swipeable carousel under a header that opens the full milestone
 * list. setupView inflates the layout and finds the pager and the dot indicator. updateView builds
 * a new MilestonePagerAdapter from the page data, which creates TodayPageMilestoneView pages as
 * the pager requests them, and shows the dots only when there is more than one milestone.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.ui.PPSeeAllMilestonesActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.viewpagerindicator.CirclePageIndicator;

public class TodayPageMilestoneCarousel extends LinearLayout {
  private static final String TAG = TodayPageMilestoneCarousel.class.getSimpleName();
  private static final int LAYOUT = R.layout.today_milestone_carousel;

  private View headerContainer;
  private TextView headerIcon;
  private TextView headerCaret;
  private TextView headerTitle;

  private ViewPager viewPager;
  private CirclePageIndicator circlePageIndicator;

  public TodayPageMilestoneCarousel(Context context) {
    super(context);
    setupView();
  }

  public TodayPageMilestoneCarousel(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupView();
  }

  /**
   * Both constructors call this directly instead of chaining to each other, so any constructor
   * added later must call it too.
   */
  private void setupView() {
    inflate(getContext(), LAYOUT, this);

    headerIcon = (TextView) findViewById(R.id.today_milestone_icon);
    headerTitle = (TextView) findViewById(R.id.today_milestone_header_title);
    headerCaret = (TextView) findViewById(R.id.today_milestone_caret);
    headerContainer = findViewById(R.id.today_milestone_header_container);

    FontManager.setTypeface(headerTitle, FontManager.OPENSANS_BOLD);
    FontManager.setTypeface(headerIcon, FontManager.FONTAWESOME);
    FontManager.setTypeface(headerCaret, FontManager.FONTAWESOME);

    headerContainer.setOnClickListener(new OnClickListener() {
      // Tapping anywhere in the header container, not just the caret, opens the milestone list.
      @Override public void onClick(View v) {
        PPSeeAllMilestonesActivity.startActivity(getContext(), null);
      }
    });

    viewPager = findViewById(R.id.milestone_viewpager);
    circlePageIndicator = findViewById(R.id.milestone_cpi);
  }

  public void updateView(TodayPageData todayPageData) {
    // A new adapter on every call discards the previous pages, so new data is always rebuilt from
    // scratch.
    MilestonePagerAdapter milestonePagerAdapter = new MilestonePagerAdapter(getContext(), todayPageData);
    viewPager.setAdapter(milestonePagerAdapter);

    // milestoneDataList must be non-null. With one entry, or none, the dots are hidden because a
    // single page needs no indicator.
    if (todayPageData.milestoneDataList.length > 1) {
      circlePageIndicator.setVisibility(View.VISIBLE);
      // The indicator is bound only when shown, and it tracks the adapter set just above.
      circlePageIndicator.setViewPager(viewPager);
    }
    else {
      circlePageIndicator.setVisibility(View.GONE);
    }

  }

  /**
   * Each page is a new TodayPageMilestoneView, and that view is also the key returned from
   * instantiateItem. This is why isViewFromObject compares by identity and destroyItem casts the
   * key back to a View.
   */
  public class MilestonePagerAdapter extends PagerAdapter {

    private Context context;
    private TodayPageData todayPageData;
    private int numberOfItems = 0;

    public MilestonePagerAdapter(Context ctx, TodayPageData todayPageData) {
      this.context = ctx;
      // The count is fixed at construction from the array length, so the pager's pages match the
      // list held at that moment.
      this.numberOfItems = todayPageData.milestoneDataList.length;
      this.todayPageData = todayPageData;
    }

    @Override
    public TodayPageMilestoneView instantiateItem(ViewGroup collection, int position) {
      TodayPageMilestoneView milestoneView = new TodayPageMilestoneView(context);
      // The pager asks only for positions 0 to getCount() - 1, so this index stays inside the
      // array.
      milestoneView.updateView(todayPageData.milestoneDataList[position]);

      collection.addView(milestoneView);
      return milestoneView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
      // Pages the pager drops are removed here and rebuilt by instantiateItem if the user swipes
      // back.
      collection.removeView((View) view);
    }

    @Override
    public int getCount() {
      return numberOfItems;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return "";
    }
  }
}
