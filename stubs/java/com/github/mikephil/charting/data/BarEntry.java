// Stand-in for MPAndroidChart's BarEntry, which can't be had here (MPAndroidChart is not served):
// one bar's x position, height and attached data.
package com.github.mikephil.charting.data;

public class BarEntry {

    private float x;
    private final float y;
    private final Object data;

    public BarEntry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }
}
