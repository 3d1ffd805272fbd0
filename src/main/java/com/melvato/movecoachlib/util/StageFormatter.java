/*
 * Builds the title and pace text shown for a workout event, choosing by event type and passing
 * number and unit formatting to MeasureUtils.stringWithMeasureType; any other event type gets "".
 */
package com.melvato.movecoachlib.util;

import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.WorkoutEvent;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StageFormatter {
	private static final String TAG = StageFormatter.class.getSimpleName();

	public static String getTitle(WorkoutEvent event) {
		String intervalDistance = "";
		if (event.type() == WorkoutEvent.EventType.SplitEvent) {
			// Units format None gives the bare number, e.g. 5000 m metric gives "5" and 4828 m
			// imperial gives "3".
			String intervalKms = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, event.units(), MeasureUtils.Format.None, MeasureUtils.Format.Short, false, event.totalDistance());
			NumberFormat oneDecimalNumberFormatter = DecimalFormat.getInstance();
			oneDecimalNumberFormatter.setMinimumIntegerDigits(1);
			oneDecimalNumberFormatter.setMaximumFractionDigits(1);

			// The number text is parsed back and reformatted to at most one decimal, then prefixed
			// according to the user profile's metric setting, e.g. "Km 5".
			intervalDistance = ((SharedPrefs.getUser().useMetric()) ? "Km " : "Mile ") + oneDecimalNumberFormatter.format(Double.valueOf(intervalKms));
		} else if (event.type() == WorkoutEvent.EventType.IntervalEvent) {
			// Long value format forces two decimals, so 1500 m metric gives "1.50 km", while under
			// 1000 m metric shows whole meters, "400 m".
			intervalDistance = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, event.units(), MeasureUtils.Format.Short, MeasureUtils.Format.Long, false, event.distance());
		}
		return intervalDistance;
	}

	public static String getPace(WorkoutEvent event) {
		String pace = "";
		if (event.type() == WorkoutEvent.EventType.SplitEvent) {
			pace = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Pace, MeasureUtils.Units.Default, MeasureUtils.Format.Short, MeasureUtils.Format.Short, false, event.pace());
			if (pace.equalsIgnoreCase("0")) {
				pace = "0:00";
			}
		} else if (event.type() == WorkoutEvent.EventType.IntervalEvent) {
			// Interval events show elapsed time rather than pace, e.g. 125 s gives "2:05".
			pace = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default, MeasureUtils.Format.Short, MeasureUtils.Format.Short, false, event.time());
		}
		return pace;
	}
}
