package com.melvato.movecoachlib.util;

import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.Stage;
import com.melvato.movecoachlib.model.UserProfile;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats time, distance and pace for display or speech, and fills the $ tokens in coaching
 * messages. Distances arrive in meters, times in seconds, paces in seconds per km.
 */
public class MeasureUtils {
	private static final String TAG = "MeasureUtils";

	public static final double METERS_PER_MILE = 1609.344;

	public static final String MILE = "mile";
	public static final String KILOMETER = "kilometer";

	public static enum Type {
		None,
		Time,
		Distance,
		Pace
	}

	public static enum Format {
		None,
		Short,
		Long
	}

	public static enum Units {
		Default,
		Metric,
		Imperial;

		public static final Units[] values = values();
	}

	private static final String VAR_LIMIT = "$limit";
	private static final String VAR_TIME = "$time";
	private static final String VAR_DISTANCE = "$distance";
	private static final String VAR_AVERAGE_PACE = "$averagePace";
	private static final String VAR_TARGET_PACE = "$targetPace";
	private static final String VAR_IDEAL_TIME = "$idealTime";
	private static final String VAR_IDEAL_DISTANCE = "$idealDistance";
	private static final String VAR_INTERVAL_TIME = "$intervalTime";
	private static final String VAR_INTERVAL_PACE = "$intervalPace";
	private static final String VAR_SPLIT_DISTANCE = "$splitDistance";
	private static final String VAR_SPLIT_PACE = "$splitPace";
	private static final String VAR_SPLIT_TIME = "$splitTime";

	/**
	 * Method stringWithMeasureType
	 *
	 * @param measureType Type The type of measure to convert for display to user.
	 * @param unitsType   Units The type of units to use.
	 * @param unitsFormat Format
	 * @param valueFormat Format
	 * @param value       double The value that is being converted
	 * @return String - A string representing the converted value based on the
	 * provided parameters.
	 */
	public static String stringWithMeasureType(Type measureType, Units unitsType, Format unitsFormat, Format valueFormat, boolean utterance, double value) {
		boolean metric;
		switch (unitsType) {
			case Metric:
				metric = true;
				break;
			case Imperial:
				metric = false;
				break;
			default:
				// Default units follow the user profile. With no user the result is imperial.
				UserProfile user = SharedPrefs.getUser();
				if (user != null) {
					metric = user.useMetric();
				} else {
					metric = false;
				}
		}

		// These formatters use the default locale, so decimal and grouping separators vary. q2fMin
		// always shows two decimals, e.g. "0.50".
		NumberFormat q2f = DecimalFormat.getInstance();
		q2f.setMinimumIntegerDigits(1);
		q2f.setMaximumFractionDigits(2);

		NumberFormat q2fMin = DecimalFormat.getInstance();
		q2fMin.setMinimumIntegerDigits(1);
		q2fMin.setMaximumFractionDigits(2);
		q2fMin.setMinimumFractionDigits(2);

		String ret;
		int hours, minutes, seconds;
		switch (measureType) {
			default:
				ret = "";
				break;
			case Time:
				if (value < 0) {
					ret = "";
				} else {
					// Rounds to whole seconds before splitting, e.g. 3725 s becomes "1:02:05" and
					// 125 s becomes "2:05".
					seconds = (int) Math.round(value);
					hours = seconds / (60 * 60);
					seconds -= hours * (60 * 60);
					minutes = seconds / 60;
					seconds -= (minutes * 60);
					if (!utterance) {
						if (hours > 0) {
							ret = String.format("%d:%02d:%02d", hours, minutes, seconds);
						} else {
							ret = String.format("%d:%02d", minutes, seconds);
						}
					} else {
						// Spoken form leaves out zero parts, so any value that rounds to 0 s gives
						// an empty string.
						ret = "";
						if (hours > 0) {
							ret += String.format("%d ", hours);
							if (unitsFormat != Format.None) {
								ret += (hours == 1 ? "hour " : "hours ");
							}
						}
						if (minutes > 0) {
							ret += String.format("%d ", minutes);
							if (unitsFormat != Format.None) {
								ret += (minutes == 1 ? "minute " : "minutes ");
							}
						}
						if (seconds > 0) {
							ret += String.format("%d ", seconds);
							if (unitsFormat != Format.None) {
								ret += (seconds == 1 ? "second" : "seconds");
							}
						}
					}
				}
				break;
			case Distance:
				double divisor = metric ? 1000 : METERS_PER_MILE;
				q2f = valueFormat == Format.Long ? q2fMin : q2f;

				String units = "";
				if (unitsFormat == Format.Short) {
					units = metric ? "km" : "mi";
				} else if (unitsFormat == Format.Long) {
					units = metric ? KILOMETER : MILE;
				}

				String nonAlloc;
				// Imperial is always shown in miles, e.g. 800 m becomes "0.5". Metric shows meters
				// below 1000 m, e.g. "850 m", and kilometers from there up.
				if (value >= divisor || (!metric)) {
					double converted = value / divisor;
					nonAlloc = q2f.format(converted);
				} else {
					if (unitsFormat == Format.Short) {
						units = "m";
					} else if (unitsFormat == Format.Long) {
						units = "meter";
					}
					nonAlloc = String.format("%.0f", value);
				}

				if (unitsFormat == Format.Long) {
					// Only the exact text "1" stays singular, so a Long value format such as
					// "1.00" still gets a plural unit.
					if (!nonAlloc.equals("1")) {
						units += "s";
					}
				}

				if (unitsFormat == Format.None) {
					units = "";
				}

				if (valueFormat == Format.None) {
					nonAlloc = "";
				}

				ret = String.format("%s %s", nonAlloc, units).trim();
				break;
			case Pace:
				// Rejects NaN, negatives and anything over 30000 s/km. A zero distance upstream
				// gives infinity or NaN, so it ends up as an empty string here.
				if (value > 30000 || value < 0 || Double.isNaN(value)) {
					ret = "";
				} else {
					// pace comes to us as seconds per km...
					seconds = (int) Math.round(metric ? value : (value * METERS_PER_MILE) / 1000);
					// A pace that rounds to 0 s is reported as an empty string, not "0:00".
					if (seconds == 0) {
						ret = "";
					} else {
						minutes = seconds / 60;
						seconds -= (minutes * 60);
						if (!utterance) {
							ret = String.format("%d:%02d", minutes, seconds);
						} else {
							ret = String.format("%d %02d", minutes, seconds);
						}
						if (unitsFormat != Format.None) {
							// With no value format, only the units part remains, e.g. " ⁄ km".
							if (valueFormat == Format.None) {
								ret = "";
							}
							if (!utterance) {
								units = metric ? "km" : "mi";
								ret = String.format("%s \u2044 %s", ret, units);
							} else {
								units = metric ? KILOMETER : MILE;
								ret = String.format("%s per %s", ret, units);
							}
						}
					}
				}
				break;
		}

		return ret;
	}

	/**
	 * Method stringWithMeasureType
	 *
	 * @param measureType Type The type of measure to convert for display to user.
	 * @param unitsType   Units The type of units to use.
	 * @param value       double The value that is being converted
	 * @return String - A string representing the converted value based on the
	 * provided parameters.
	 */
	public static String stringWithMeasureType(Type measureType, Units unitsType, double value, boolean utterance) {
		// Spoken output uses long unit names ("kilometers"), shown output uses short ones ("km").
		// The value format is always Short.
		return stringWithMeasureType(measureType, unitsType, utterance ? Format.Long : Format.Short, Format.Short, utterance, value);
	}

	/**
	 * Method replaceStageVars
	 *
	 * @param message   String - The message to be displayed to the user
	 * @param stage     Stage - The current workout stage
	 * @param utterance boolean
	 * @return String - the message with all variables replaced
	 */
	public static String replaceStageVars(String message, Stage stage, boolean utterance) {
		String ret = message;

		String limit = stringWithMeasureType(stage.limitType(), stage.unitsType(), stage.limitValue(), utterance);
		ret = ret.replace(VAR_LIMIT, limit);

		double dist;
		String output;
		if (stage.limitType() == Type.Time) {
			ret = ret.replace(VAR_IDEAL_TIME, limit);
			// also includes ideal distance target from target pace.
			if (stage.targetPace() != 0) {
				// the ideal distance is calculated from the ideal time.
				dist = (stage.limitValue() / stage.targetPace()) * 1000;
				output = stringWithMeasureType(Type.Distance, stage.unitsType(), dist, utterance);
				ret = ret.replace(VAR_IDEAL_DISTANCE, output);
			}
		} else if (stage.limitType() == Type.Distance) {
			ret = ret.replace(VAR_IDEAL_DISTANCE, limit);
			if (stage.targetPace() != 0) {
				// The ideal time in seconds is derived from the distance limit and target pace,
				// e.g. 5000 m * 300 s/km / 1000 = 1500 s.
				dist = (stage.limitValue() * stage.targetPace()) / 1000;
				output = stringWithMeasureType(Type.Time, stage.unitsType(), dist, utterance);
				ret = ret.replace(VAR_IDEAL_TIME, output);
			}
		}

		if (stage.targetPace() != 0) {
			// Target pace follows the user profile's units, not the stage's units.
			output = stringWithMeasureType(Type.Pace, Units.Default, stage.targetPace(), utterance);
			ret = ret.replace(VAR_TARGET_PACE, output);
		}
		return ret;
	}

	/**
	 * Method replaceIntervalMessageVars
	 *
	 * @param message   String - The message to be displayed to the user
	 * @param stage     Stage - The current workout stage
	 * @param seconds   double - The time period of this interval
	 * @param meters    double - The distance of this interval
	 * @param utterance boolean
	 * @return String - the message with all variables replaced
	 */
	public static String replaceIntervalMessageVars(String message, Stage stage, double seconds, double meters, boolean utterance) {
		String ret = message;

		String output;
		// Each check looks at the original message, so formatting runs only for tokens that are
		// present.
		if (message.indexOf(VAR_TIME) != -1) {
			output = stringWithMeasureType(Type.Time, stage.unitsType(), seconds, utterance);
			ret = ret.replace(VAR_TIME, output);
		}
		if (message.indexOf(VAR_DISTANCE) != -1) {
			output = stringWithMeasureType(Type.Distance, stage.unitsType(), meters, utterance);
			ret = ret.replace(VAR_DISTANCE, output);
		}
		if (message.indexOf(VAR_AVERAGE_PACE) != -1) {
			double avgPace = (seconds / meters) * 1000;
			output = stringWithMeasureType(Type.Pace, Units.Default, avgPace, utterance);
			ret = ret.replace(VAR_AVERAGE_PACE, output);
		}
		if (message.indexOf(VAR_INTERVAL_TIME) != -1) {
			output = stringWithMeasureType(Type.Time, stage.unitsType(), seconds, utterance);
			ret = ret.replace(VAR_INTERVAL_TIME, output);
		}
		// interval pace is in seconds per km
		if (message.indexOf(VAR_INTERVAL_PACE) != -1) {
			double ipace = (seconds / meters) * 1000;
			output = stringWithMeasureType(Type.Pace, Units.Default, ipace, utterance);
			ret = ret.replace(VAR_INTERVAL_PACE, output);
		}

		// Stage tokens are filled last, so $limit and the ideal and target values work in interval
		// messages too.
		return replaceStageVars(ret, stage, utterance);
	}

	/**
	 * Method replaceSplitMessageVars
	 *
	 * @param message            String - The message to be displayed to the user
	 * @param stage              Stage - The current workout stage
	 * @param splitSeconds       double - The time period of this split
	 * @param splitMeters        double - The distance of this split
	 * @param totalSplitsMeters  double - The distance of all splits
	 * @param averagePace        double - The average pace for the workout
	 * @param utterance boolean
	 * @return String - the message with all variables replaced
	 */
	public static String replaceSplitMessageVars(String message, Stage stage, double splitSeconds, double splitMeters, double totalSplitsMeters, double averagePace, boolean utterance) {
		String ret = message;

		String output;
		if (message.indexOf(VAR_SPLIT_TIME) != -1) {
			output = stringWithMeasureType(Type.Time, stage.unitsType(), splitSeconds, utterance);
			ret = ret.replace(VAR_SPLIT_TIME, output);
		}
		if (message.indexOf(VAR_SPLIT_DISTANCE) != -1) {
			output = stringWithMeasureType(Type.Distance, stage.unitsType(), splitMeters, utterance);
			ret = ret.replace(VAR_SPLIT_DISTANCE, output);
		}
		// Here $distance means the total of all splits, not this split alone.
		if (message.indexOf(VAR_DISTANCE) != -1) {
			output = stringWithMeasureType(Type.Distance, stage.unitsType(), totalSplitsMeters, utterance);
			ret = ret.replace(VAR_DISTANCE, output);
		}
		// split pace is in seconds per km
		if (message.indexOf(VAR_SPLIT_PACE) != -1) {
			double space = (splitSeconds / splitMeters) * 1000;
			output = stringWithMeasureType(Type.Pace, Units.Default, space, utterance);
			ret = ret.replace(VAR_SPLIT_PACE, output);
		}

		// average pace is in time (seconds) per distance (kms)
		if (message.indexOf(VAR_AVERAGE_PACE) != -1) {
			String sAveragePace = stringWithMeasureType(Type.Pace, Units.Default, averagePace, utterance);
			ret = ret.replace(VAR_AVERAGE_PACE, sAveragePace);
		}

		return replaceStageVars(ret, stage, utterance);
	}

	/**
	 * Method milesToKms
	 *
	 * @param miles double
	 * @return double
	 */
	public static double milesToKms(double miles) {
		return (miles * METERS_PER_MILE) / 1000;
	}

	public static String formatDistance(double distance) {
		NumberFormat nf = DecimalFormat.getInstance();
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumFractionDigits(2);
		return nf.format(distance);
	}

	public static String formatDistanceOneDecimal(double distance) {
		NumberFormat nf = DecimalFormat.getInstance();
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumFractionDigits(1);
		return nf.format(distance);
	}
}
