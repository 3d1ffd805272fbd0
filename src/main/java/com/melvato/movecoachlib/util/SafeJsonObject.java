/*
 * Wraps a Gson JsonObject, either passed in or parsed from text, and reads typed values by key,
 * returning a fallback instead of throwing when the object, the key or the value's type does not
 * fit. Each getter has a static form taking any JsonObject, which does the work, and instance
 * forms that pass the wrapped object. The no-fallback forms use "", false, 0, 0L or 0.0, while the
 * object and array getters return null on a miss. getSafeJsonObject wraps a nested object so reads
 * can be chained.
 */
package com.melvato.movecoachlib.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class SafeJsonObject {
	/**
	 * Null when the string constructor failed to parse or the object constructor was given null;
	 * every getter then returns its fallback.
	 */
	private JsonObject mJson;

	public SafeJsonObject(JsonObject json) {
		mJson = json;
	}

	public SafeJsonObject(String json) {
		try {
			// Text that is not valid JSON, or valid JSON that is not an object such as "[1]",
			// throws inside Gson and leaves mJson null.
			mJson = new JsonParser().parse(json).getAsJsonObject();
		} catch (Exception e) {
		}
	}

	public JsonObject toJsonObject() {
		return mJson;
	}

	public String toString() {
		// Gives "" rather than "null" for a wrapper with no object.
		return (mJson != null) ? mJson.toString() : "";
	}

	public static String getString(JsonObject json, String key, String fallback) {
		String val = fallback;
		if (json != null) {
			// get returns null for an absent key, which keeps the fallback; a JSON null value is a
			// JsonNull element rather than null, so it reaches getAsString, which throws and also
			// keeps the fallback.
			JsonElement el = json.get(key);
			if (el != null) {
				try {
					// Numbers and booleans come back as their text, so 5 gives "5".
					val = el.getAsString();
				} catch (Exception e) {
				}
			}
		}
		return val;
	}

	public static String getString(JsonObject json, String key) {
		return getString(json, key, "");
	}

	public String getString(String key, String fallback) {
		return getString(mJson, key, fallback);
	}

	public String getString(String key) {
		return getString(mJson, key);
	}

	public static boolean getBoolean(JsonObject json, String key, boolean fallback) {
		boolean val = fallback;
		if (json != null) {
			JsonElement el = json.get(key);
			if (el != null) {
				try {
					val = el.getAsBoolean();
				} catch (Exception e) {
				}
			}
		}
		return val;
	}

	public static boolean getBoolean(JsonObject json, String key) {
		return getBoolean(json, key, false);
	}

	public boolean getBoolean(String key, boolean fallback) {
		return getBoolean(mJson, key, fallback);
	}

	public boolean getBoolean(String key) {
		return getBoolean(mJson, key);
	}

	public static int getInt(JsonObject json, String key, int fallback) {
		int val = fallback;
		if (json != null) {
			JsonElement el = json.get(key);
			if (el != null) {
				try {
					// getAsInt also parses string primitives, so "7" gives 7 and numeric 7.5
					// truncates to 7, while the string "7.5" or an object throws and keeps the
					// fallback.
					val = el.getAsInt();
				} catch (Exception e) {
				}
			}
		}
		return val;
	}

	public static int getInt(JsonObject json, String key) {
		return getInt(json, key, 0);
	}

	public int getInt(String key, int fallback) {
		return getInt(mJson, key, fallback);
	}

	public int getInt(String key) {
		return getInt(mJson, key);
	}

	public static long getLong(JsonObject json, String key, long fallback) {
		long val = fallback;
		if (json != null) {
			JsonElement el = json.get(key);
			if (el != null) {
				try {
					val = el.getAsLong();
				} catch (Exception e) {
				}
			}
		}
		return val;
	}

	public static long getLong(JsonObject json, String key) {
		return getLong(json, key, 0L);
	}

	public long getLong(String key, long fallback) {
		return getLong(mJson, key, fallback);
	}

	public long getLong(String key) {
		return getLong(mJson, key);
	}

	public static double getDouble(JsonObject json, String key, double fallback) {
		double val = fallback;
		if (json != null) {
			JsonElement el = json.get(key);
			if (el != null) {
				try {
					val = el.getAsDouble();
				} catch (Exception e) {
				}
			}
		}
		return val;
	}

	public static double getDouble(JsonObject json, String key) {
		return getDouble(json, key, 0.0);
	}

	public double getDouble(String key, double fallback) {
		return getDouble(mJson, key, fallback);
	}

	public double getDouble(String key) {
		return getDouble(mJson, key);
	}

	public static JsonObject getJsonObject(JsonObject json, String key) {
		JsonObject val = null;
		if (json != null) {
			JsonElement el = json.get(key);
			if (el != null) {
				try {
					// Arrays, primitives and JSON null throw IllegalStateException here, leaving
					// null.
					val = el.getAsJsonObject();
				} catch (Exception e) {
				}
			}
		}
		return val;
	}

	public JsonObject getJsonObject(String key) {
		return getJsonObject(mJson, key);
	}

	public static JsonArray getJsonArray(JsonObject json, String key) {
		JsonArray val = null;
		if (json != null) {
			JsonElement el = json.get(key);
			if (el != null) {
				try {
					val = el.getAsJsonArray();
				} catch (Exception e) {
				}
			}
		}
		return val;
	}

	public JsonArray getJsonArray(String key) {
		return getJsonArray(mJson, key);
	}

	public static SafeJsonObject getSafeJsonObject(JsonObject json, String key) {
		SafeJsonObject val = null;
		// Reuses getJsonObject, so a missing or non-object value yields null rather than an empty
		// wrapper, and callers must check for null.
		JsonObject jsonObj = getJsonObject(json, key);
		if (jsonObj != null) {
			val = new SafeJsonObject(jsonObj);
		}
		return val;
	}

	public SafeJsonObject getSafeJsonObject(String key) {
		return getSafeJsonObject(mJson, key);
	}
}
