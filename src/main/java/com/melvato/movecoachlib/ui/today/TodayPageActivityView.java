/*
 * Shows the activity summary row with up to three stat cells: active time, total distance and
 * points. The constructor inflates the layout, looks up the cells, makes each value text auto-size
 * and applies fonts. updateView then shows or hides each cell from the page flags and fills in its
 * values. Each flag check sets visibility both ways, so repeated calls with different flags leave
 * no stale cells.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.ui.leaderboard.PointsInfoDialog;
import com.melvato.movecoachlib.util.FontManager;

public class TodayPageActivityView extends LinearLayout {
    private static final String TAG = TodayPageActivityView.class.getSimpleName();

    private TextView headerIcon;
    private TextView headerTitle;
    private View totalTimeContainer;
    private TextView totalTimeTitle;
    private TextView totalTimeValue;
    private View totalDistanceContainer;
    private TextView totalDistanceTitle;
    private TextView totalDistanceValue;
    private View totalPointsContainer;
    private TextView totalPointsTitle;
    private TextView totalPointsValue;
    private ImageView pointsIcon;
    private View timeDivider;
    private View pointsDivider;

    public TodayPageActivityView(Context context) {
        this(context, null);
    }

    public TodayPageActivityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TodayPageActivityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.today_activity_row_view, this);
        headerIcon = findViewById(R.id.today_activity_icon);
        headerTitle = findViewById(R.id.today_activity_header_title);

        totalTimeContainer = findViewById(R.id.today_activity_active_time_cell);
        totalTimeTitle = findViewById(R.id.today_activity_active_time_label);
        totalTimeValue = findViewById(R.id.today_activity_active_time_value);
        // Uniform auto-sizing shrinks the value text to fit its cell, so long values are not cut
        // off.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(totalTimeValue, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        totalDistanceContainer = findViewById(R.id.today_activity_total_distance_cell);
        totalDistanceTitle = findViewById(R.id.today_activity_total_distance_label);
        totalDistanceValue = findViewById(R.id.today_activity_total_distance_value);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(totalDistanceValue, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        totalPointsContainer = findViewById(R.id.today_activity_total_points_cell);
        totalPointsTitle = findViewById(R.id.today_activity_total_points_label);
        totalPointsValue = findViewById(R.id.today_activity_total_points_value);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(totalPointsValue, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        pointsIcon = findViewById(R.id.today_activity_points_icon);

        timeDivider = findViewById(R.id.today_activity_time_divider);
        pointsDivider = findViewById(R.id.today_activity_points_divider);

        FontManager.setTypeface(headerTitle, R.font.today_page_subheader);
        FontManager.setTypeface(headerIcon, FontManager.FONTAWESOME);
        FontManager.setTypeface(totalTimeTitle, R.font.today_page_meta_label);
        FontManager.setTypeface(totalTimeValue, R.font.today_page_featured_number);
        FontManager.setTypeface(totalPointsTitle, R.font.today_page_meta_label);
        FontManager.setTypeface(totalPointsValue, R.font.today_page_featured_number);
        FontManager.setTypeface(totalDistanceTitle, R.font.today_page_meta_label);
        FontManager.setTypeface(totalDistanceValue, R.font.today_page_featured_number);
    }

    public void updateView(TodayPageData todayPageData) {
        // A cell is shown only when its flag equals 1; 0 or any other value hides it.
        if (todayPageData.pageFlags.showMiles == 1) {
            totalDistanceContainer.setVisibility(VISIBLE);
            totalDistanceTitle.setText(todayPageData.activity.distance.label);
            totalDistanceValue.setText(todayPageData.activity.distance.value);
            // The time divider is first shown here along with the distance cell, and the time
            // check below may hide it again. It therefore stays visible only when both showMiles
            // and showTime are 1, and swapping the two checks would change that.
            timeDivider.setVisibility(VISIBLE);
        } else {
            totalDistanceContainer.setVisibility(GONE);
            timeDivider.setVisibility(GONE);
        }
        if (todayPageData.pageFlags.showTime == 1) {
            totalTimeContainer.setVisibility(VISIBLE);
            totalTimeValue.setText(todayPageData.activity.time);
        } else {
            totalTimeContainer.setVisibility(GONE);
            // Hiding the time cell also hides the divider, even if the distance branch above made
            // it visible.
            timeDivider.setVisibility(GONE);
        }
        if (todayPageData.pageFlags.showPoints == 1) {
            pointsDivider.setVisibility(VISIBLE);
            totalPointsContainer.setVisibility(VISIBLE);
            // Concatenating with an empty string turns the points value into text, so 42 becomes
            // "42".
            totalPointsValue.setText("" + todayPageData.activity.points);
            // Tapping the points icon opens the points info dialog; this listener is set only
            // while the points cell is shown.
            pointsIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PointsInfoDialog dialog = new PointsInfoDialog(TodayPageActivityView.this.getContext());
                    dialog.show();
                }
            });
        } else {
            pointsDivider.setVisibility(GONE);
            totalPointsContainer.setVisibility(GONE);
            // Clearing the listener keeps the hidden points icon from opening the dialog.
            pointsIcon.setOnClickListener(null);
        }
    }
}
