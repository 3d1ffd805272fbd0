// Stand-in for MPAndroidChart's Description, which can't be had here (MPAndroidChart is not
// served): the text a chart keeps as its description.
package com.github.mikephil.charting.components;

public class Description {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
