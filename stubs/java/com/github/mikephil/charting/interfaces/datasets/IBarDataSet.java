// Stand-in for MPAndroidChart's IBarDataSet, which can't be had here (MPAndroidChart is not
// served): a series of bar entries in one color.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();
}
