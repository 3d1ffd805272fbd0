/*
 * Shows the activity graph row: the constructor inflates the layout and sets fonts on the header
 * and chart title, and updateView turns the page data's activityGraphData into a grouped bar
 * chart. Each GraphData item becomes one group on the x axis, labelled with its short label. Each
 * name in xAxisDisplayOrder becomes one colored bar series, so every group holds one bar per
 * series. updateView can be called again with new data because it clears the chart before
 * rebuilding it.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.util.FontManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class TodayPageActivityGraphView extends LinearLayout {
    private static final String TAG = TodayPageActivityGraphView.class.getSimpleName();
    private TextView headerIcon;
    private TextView headerTitle;
    private BarChart barChart;
    private TextView barChartTitle;

    public TodayPageActivityGraphView(Context context) {
        this(context, null);
    }

    public TodayPageActivityGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TodayPageActivityGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.today_activity_graph_row_view, this);
        headerIcon = (TextView) findViewById(R.id.today_activity_icon);
        headerTitle = (TextView) findViewById(R.id.today_activity_header_title);
        barChart = (BarChart) findViewById(R.id.today_activity_bar_chart);
        barChartTitle = (TextView) findViewById(R.id.today_activity_graph_title);
        FontManager.setTypeface(barChartTitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(headerTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(headerIcon, FontManager.FONTAWESOME);
    }

    /**
     * Cycles through two colors by index, so indexes 0 and 2 get the lighter gray and indexes 1
     * and 3 get the secondary link color. The colors are looked up from resources on every call.
     */
    public int getColorForIndex(int i) {
        int[] barColors = new int[]{
                getContext().getResources().getColor(R.color.runcoach_lighter_gray),
                getContext().getResources().getColor(R.color.linkable_text_secondary)
        };
        return barColors[i % barColors.length];
    }

    public void updateView(TodayPageData todayPageData) {
        // Drops data from any earlier call so old bars don't mix with the new ones.
        barChart.clear();
        ArrayList<String> xAxisLabels = new ArrayList<>();
        // Labels are added in data order, so label k belongs to the group at x index k.
        for (TodayPageData.ActivityGraphData.GraphData graphData : todayPageData.activityGraphData.data) {
            xAxisLabels.add(graphData.xLabelShortFormat);
        }

        int numberOfBarsInGroup = todayPageData.activityGraphData.xAxisDisplayOrder.size();

        List<IBarDataSet> barDataSets = new ArrayList<>();
        // Series i is built by reading the i-th graph value from each GraphData item, so every
        // series gets one entry per item and the groups line up.
        for (int i = 0; i < numberOfBarsInGroup; i++) {
            ArrayList<BarEntry> yValues = new ArrayList<>();
            int j = 0;
            for (TodayPageData.ActivityGraphData.GraphData graphData : todayPageData.activityGraphData.data) {
                BarEntry barEntry;
                try {
                    // The GraphData item is attached to the entry as its data object, and j is the
                    // item's position, which is the bar's x index before grouping.
                    barEntry = new BarEntry(j, (float) graphData.graphValues.get(i).value, graphData);
                } catch (IndexOutOfBoundsException e) {
                    // An item with fewer than i+1 graph values still gets a zero-height bar with
                    // no data object, which keeps this series as long as the others.
                    barEntry = new BarEntry(j, 0, null);
                }
                yValues.add(barEntry);
                j++;
            }
            BarDataSet barDataSet = new BarDataSet(yValues, todayPageData.activityGraphData.xAxisDisplayOrder.get(i));
            barDataSet.setColor(getColorForIndex(i));
            barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            barDataSets.add(barDataSet);
        }

        // With two series, each group spans (0.45 + 0.025) * 2 + 0.05 = 1.0 x units, so groups sit
        // on whole numbers and match the granularity of 1 and the centered labels; a different
        // number of series changes that width.
        float groupSpace = 0.05f;
        float barSpace = 0.025f;
        float barWidth = 0.45f;

        BarData data = new BarData(barDataSets);
        barChart.setData(data);

        barChart.setPinchZoom(false);
        barChart.setFitBars(true);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);
        barChart.getData().setBarWidth(barWidth);
        barChart.getData().setHighlightEnabled(false);
        barChart.getData().setDrawValues(false);
        barChart.getBarData().setBarWidth(barWidth);
        barChart.getBarData().setHighlightEnabled(false);
        barChart.getBarData().setDrawValues(false);

        Description description = new Description();
        // An empty description keeps the chart from drawing any description text.
        description.setText("");
        barChart.setDescription(description);
        // Regroups the bars from x = 0 with the spacing above; this needs the data and bar width
        // already set, so it must stay after setData.
        barChart.groupBars(0f, groupSpace, barSpace);
        barChart.setDrawValueAboveBar(false);
        barChart.setHighlightFullBarEnabled(false);

        //x-axis
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(FontManager.getTypeface(FontManager.OPENSANS_SEMIBOLD));
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f); // only intervals of 1 day
        // Centered labels sit in the middle of each group: group 0 spans 0 to 1 and is labelled at
        // 0.5.
        xAxis.setCenterAxisLabels(true);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xAxisLabels));
        xAxis.setAxisMinimum(0.0f);
        // With one-unit groups, the fixed range of 0 to 7 fits seven groups; any group past the
        // seventh falls outside it.
        xAxis.setAxisMaximum(7f);

        //left y-axis
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setTypeface(FontManager.getTypeface(FontManager.OPENSANS_REGULAR));
        // Bars grow from zero rather than from the smallest value.
        leftAxis.setAxisMinimum(0f);

        // right y-axis
        barChart.getAxisRight().setDrawLabels(false);
        barChart.getAxisRight().setEnabled(false);

        barChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        barChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

        // For example, a yAxisLabel of "Distance" and a unit of "mi" give "Distance (mi)".
        barChartTitle.setText(todayPageData.activityGraphData.yAxisLabel + " (" + todayPageData.activityGraphData.yAxisUnit + ")");
        barChart.invalidate();
    }
}
