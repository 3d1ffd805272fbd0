// Stand-in for MPAndroidChart's BarChart, which can't be had here (MPAndroidChart is not served): a
// small chart View that keeps its data and settings and draws plain bars: one rect per entry, in
// its data set's color, its height scaled to the largest entry, across the x range of the x axis
// (or of the entries when the axis has no range set). It draws no axes, labels or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Keeps the chart's data, axes, legend and flags, and draws each entry as a plain rect in its
 * set's color, with its height scaled to the largest entry, across the x axis's set range or else
 * the entries' span.
 */
public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private Description description = new Description();
    /**
     * These flags and the description are only stored: unlike MPAndroidChart, nothing here reads
     * them, so they change neither drawing nor touch.
     */
    private boolean pinchZoom;
    private boolean fitBars;
    private boolean drawBarShadow;
    private boolean drawGridBackground;
    private boolean drawValueAboveBar = true;
    private boolean highlightFullBarEnabled;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    public BarData getBarData() {
        return data;
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (data != null) {
            data.groupBars(fromX, groupSpace, barSpace);
        }
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBarEnabled = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart draws its no-data text.
        if (data == null || data.getDataSets().isEmpty()) {
            return;
        }
        float halfBar = data.getBarWidth() / 2f;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = 0f;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                minX = Math.min(minX, entry.getX() - halfBar);
                maxX = Math.max(maxX, entry.getX() + halfBar);
                maxY = Math.max(maxY, entry.getY());
            }
        }
        if (xAxis.getAxisMinimum() != null) {
            minX = xAxis.getAxisMinimum();
        }
        if (xAxis.getAxisMaximum() != null) {
            maxX = xAxis.getAxisMaximum();
        }
        if (maxX <= minX || maxY <= 0f) {
            return;
        }
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float scaleX = (getWidth() - getPaddingLeft() - getPaddingRight()) / (maxX - minX);
        float scaleY = (bottom - getPaddingTop()) / maxY;
        for (IBarDataSet set : data.getDataSets()) {
            barPaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                canvas.drawRect(left + (entry.getX() - halfBar - minX) * scaleX, bottom - entry.getY() * scaleY,
                        left + (entry.getX() + halfBar - minX) * scaleX, bottom, barPaint);
            }
        }
    }
}
