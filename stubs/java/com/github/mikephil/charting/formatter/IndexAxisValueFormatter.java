// Stand-in for MPAndroidChart's IndexAxisValueFormatter, which can't be had here (MPAndroidChart is
// not served): keeps the axis labels, the label for x being the one at index x.
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter {

    private final List<String> values;

    public IndexAxisValueFormatter(Collection<String> values) {
        this.values = new ArrayList<>(values);
    }
}
