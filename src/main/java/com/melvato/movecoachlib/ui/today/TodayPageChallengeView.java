/*
 * Shows the challenge row of the today page: a header and up to three cells for distance added,
 * team position and own rank, each with a divider. The constructor inflates the row layout into
 * this view, finds every child and sets fonts once. updateView then fills the texts and sets cell
 * and divider visibility from the page flags. It can be called again with new data because each
 * call sets the visibility of every cell and divider it controls.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.util.FontManager;

public class TodayPageChallengeView extends LinearLayout {
  private static final String TAG = TodayPageChallengeView.class.getSimpleName();

  private TextView headerIcon;
  private TextView headerTitle;

  private View teamContainer;
  private TextView teamNameTitle;
  private TextView teamPositionValue;

  private View distanceAddedContainer;
  private TextView distanceAddedTitle;
  private TextView distanceAddedValue;

  private View selfPlaceContainer;
  private TextView selfPlaceTitle;
  private TextView selfPlaceValue;

  private View teamPositionDivider;
  private View selfPositionDivider;

  public TodayPageChallengeView(Context context) {
    this(context, null);
  }

  public TodayPageChallengeView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Both shorter constructors end here, so all setup runs once however the view is created, from
   * code or from XML.
   */
  public TodayPageChallengeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflating with this as the root attaches the layout's children to this LinearLayout, which
    // must happen before the findViewById calls below.
    inflate(getContext(), R.layout.today_challenge_row_view, this);

    headerIcon = findViewById(R.id.today_challenge_icon);
    headerTitle = findViewById(R.id.today_challenge_header_title);

    teamContainer = findViewById(R.id.today_challenge_team_cell);
    teamNameTitle = findViewById(R.id.today_challenge_team_name_label);
    teamPositionValue = findViewById(R.id.today_challenge_team_position_value);
    // Uniform auto-size lets the large number shrink to fit its cell instead of wrapping or
    // clipping; the other two value fields get the same setting.
    TextViewCompat.setAutoSizeTextTypeWithDefaults(teamPositionValue, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

    distanceAddedContainer = findViewById(R.id.today_challenge_distance_added_cell);
    distanceAddedTitle = findViewById(R.id.today_challenge_distance_added_label);
    distanceAddedValue = findViewById(R.id.today_challenge_distance_added_value);
    TextViewCompat.setAutoSizeTextTypeWithDefaults(distanceAddedValue, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

    selfPlaceContainer = findViewById(R.id.today_challenge_self_cell);
    selfPlaceTitle = findViewById(R.id.today_challenge_self_label);
    selfPlaceValue = findViewById(R.id.today_challenge_self_position_value);
    TextViewCompat.setAutoSizeTextTypeWithDefaults(selfPlaceValue, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

    teamPositionDivider = findViewById(R.id.today_challenge_team_divider);
    selfPositionDivider = findViewById(R.id.today_challenge_self_divider);

    FontManager.setTypeface(headerTitle, FontManager.OPENSANS_BOLD);
    FontManager.setTypeface(headerIcon, FontManager.FONTAWESOME);
    FontManager.setTypeface(teamNameTitle, FontManager.OPENSANS_BOLD);
    // Value fields take a font resource instead of a FontManager constant, so the featured numbers
    // use their own typeface.
    FontManager.setTypeface(teamPositionValue, R.font.today_page_featured_number);
    FontManager.setTypeface(selfPlaceTitle, FontManager.OPENSANS_BOLD);
    FontManager.setTypeface(selfPlaceValue, R.font.today_page_featured_number);
    FontManager.setTypeface(distanceAddedTitle, FontManager.OPENSANS_BOLD);
    FontManager.setTypeface(distanceAddedValue, R.font.today_page_featured_number);
  }

  /**
   * Reads leaderboard and pageFlags without null checks, so both must be set. A flag value other
   * than 1, including 0, hides that cell. Divider visibility is set from the flags of each call.
   */
  public void updateView(TodayPageData todayPageData) {
    headerTitle.setText(todayPageData.leaderboard.label);

    // The miles-added flag drives teamPositionDivider, not a divider of the team cell.
    if(todayPageData.pageFlags.showLbMilesAdded==1){
      distanceAddedContainer.setVisibility(View.VISIBLE);
      distanceAddedTitle.setText(todayPageData.leaderboard.contribution.label);
      // contribution.value goes through String.valueOf, unlike office.value and rank.rank, which
      // are passed to setText directly.
      distanceAddedValue.setText(String.valueOf(todayPageData.leaderboard.contribution.value));
      teamPositionDivider.setVisibility(View.VISIBLE);
    }
    else{
      distanceAddedContainer.setVisibility(View.GONE);
      teamPositionDivider.setVisibility(View.GONE);
    }
    if(todayPageData.pageFlags.showLbOfficePos==1){
      teamContainer.setVisibility(View.VISIBLE);
      // selfPositionDivider can be hidden again by the rank branch below, so it ends up visible
      // only when both showLbOfficePos and showLbRank are 1. For example, office 1 and rank 0
      // shows it here and then hides it at the end.
      selfPositionDivider.setVisibility(View.VISIBLE);
      teamNameTitle.setText(todayPageData.leaderboard.office.label);
      teamPositionValue.setText(todayPageData.leaderboard.office.value);
    }
    else{
      teamContainer.setVisibility(View.GONE);
      selfPositionDivider.setVisibility(View.GONE);
    }
    if(todayPageData.pageFlags.showLbRank==1){
      selfPlaceContainer.setVisibility(View.VISIBLE);
      selfPlaceTitle.setText(todayPageData.leaderboard.rank.label);
      selfPlaceValue.setText(todayPageData.leaderboard.rank.rank);
    }
    else{
      selfPlaceContainer.setVisibility(View.GONE);
      // This second GONE makes the divider depend on the rank flag as well; without it a divider
      // would remain next to a hidden rank cell.
      selfPositionDivider.setVisibility(View.GONE);
    }
  }
}
