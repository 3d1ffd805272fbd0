/*
 * Maps the name of the source that tracked an activity to a drawable resource for its logo,
 * matching names case-insensitively.
 */
package com.melvato.movecoachlib.util;

import android.support.annotation.DrawableRes;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;

public class TrackedBy {
	private static final String TAG = TrackedBy.class.getSimpleName();

	@DrawableRes
	public static int getTrackedByDrawable(String trackedBy) {
		// Stays -1 for any unrecognised name, so callers must check for it before using the value
		// as a resource.
		int ret = -1;
		// Lower-casing makes "Strava" and "STRAVA" match; a null name throws here.
		switch (trackedBy.toLowerCase()) {
			case "fitbit":
				ret = R.drawable.fitbit;
				break;
			case "garmin":
				ret = R.drawable.garmin;
				break;
			case "googlefit":
				ret = R.drawable.gfit_tracked_logo;
				break;
			case "healthkit":
				ret = R.drawable.healthkit;
				break;
			case "jawbone":
				ret = R.drawable.jawbone;
				break;
			case "manual":
				ret = App.isRuncoach() ? R.drawable.runcoach : R.drawable.movecoach;
				// This check runs after the runcoach choice and overrides it, so a Runner's World
				// build always gets its own logo.
				if (App.isRunnersWorld()) {
					ret = R.drawable.runnersworld;
				}
				break;
			case "mobile":
				ret = App.isRuncoach() ? R.drawable.runcoach_mobile : R.drawable.movecoach_mobile;
				if (App.isRunnersWorld()) {
					ret = R.drawable.runnersworld;
				}
				break;
			case "nike":
				ret = R.drawable.nike;
				break;
			case "runkeeper":
				ret = R.drawable.runkeeper;
				break;
			case "runnersworld":
				ret = R.drawable.runnersworld;
				break;
			case "strava":
				ret = R.drawable.strava;
				break;
			case "vivofit":
				ret = R.drawable.garmin;
				break;
		}
		return ret;
	}
}
