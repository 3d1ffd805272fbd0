/*
 * Application subclass whose static helpers reach the application context through the instance it
 * stores in attachBaseContext and again in onCreate, so most helpers work only after the process
 * has started it. Startup turns on crash reporting when a resource flag says so, installs a
 * default SSL socket factory and binds activity lifecycle tracking. The helpers convert screen
 * units, read and write preferences, and turn location and workout-event lists to and from JSON,
 * which the GPS log export and import build on. Others show alert dialogs, start share intents,
 * draw recorded routes on a map, upload locally stored workouts and keep the API token in a
 * single-row SQLite table.
 */
package com.melvato.movecoachlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.PersonalRecord;
import com.melvato.movecoachlib.model.WorkoutEvent;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.UploadWorkout;
import com.melvato.movecoachlib.ui.AlertDialogFragment;
import com.melvato.movecoachlib.ui.base.Lifecycle;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.NetworkManager;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.melvato.movecoachlib.util.StringUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;
import com.squareup.sqlbrite.BriteDatabase;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class App extends Application {

    private static final String TAG = "App";

    /**
     * Compile-time constant that no code in this class reads.
     */
    public static final boolean DEBUG = false;

    private static final String PREF_DATA = "pref_data";

    /**
     * Keys of each location object in the JSON that locationArrayToJson writes and
     * jsonToLocationArray reads; both must use the same names for the round trip to work.
     */
    private static final String JSON_LOCATION_TIMESTAMP = "timestamp";
    private static final String JSON_LOCATION_LATITUDE = "latitude";
    private static final String JSON_LOCATION_LONGITUDE = "longitude";
    private static final String JSON_LOCATION_ALTITUDE = "altitude";
    private static final String JSON_LOCATION_ACCURACY = "hzAccuracy";
    private static final String JSON_LOCATION_TYPE = "type";

    /**
     * Split events are tagged with this value under the "type" key, and their fields use the
     * split-prefixed keys below; any other tag is read back as an interval event.
     */
    private static final String JSON_SPLIT_EVENT = "splitEvent";
    private static final String JSON_SPLIT_TIME = "splitTime";
    private static final String JSON_SPLIT_DISTANCE = "splitDistance";
    private static final String JSON_TOTAL_DISTANCE = "totalDistance";
    private static final String JSON_SPLIT_PACE = "splitPace";

    private static final String JSON_INTERVAL_EVENT = "intervalEvent";
    private static final String JSON_INTERVAL_TIME = "intervalTime";
    private static final String JSON_INTERVAL_DISTANCE = "intervalDistance";
    private static final String JSON_INTERVAL_PACE = "intervalPace";

    /**
     * Holds the ordinal of the event's MeasureUtils.Units value, so reordering that enum changes
     * how stored events are read.
     */
    private static final String JSON_UNITS = "units";
    private static final String JSON_EVENT_TYPE = "type";

    /**
     * Top-level key that wraps the location array in exported GPS log files; importGpsLog looks
     * for the same key.
     */
    private static final String JSON_GPS_LOG = "GpsLog";

    /**
     * Route line width in pixels, ARGB colour for opaque blue, and padding in pixels kept between
     * the route bounds and the map view edges.
     */
    private static final float MAP_PATH_LINE_WIDTH = 15.0f;
    private static final int MAP_PATH_LINE_COLOR = 0xFF0000FF;
    private static final int MAP_PADDING = 50;

    /**
     * Set in attachBaseContext before anything else runs, so getContext and the resource checks
     * below throw a NullPointerException only if called before the Application is attached.
     */
    private static App _instance;

    /**
     * Bundle key under which a location's annotation (such as "start", "pause" or "end") is kept
     * in its extras.
     */
    private static String LOCATION_ANNOTATION = "com.brierwoodapps.LOCATION_ANNOTATION";

    /**
     * Reads the meta-data entry named com.google.android.maps.v2.API_KEY from the app's manifest.
     * Returns null when the package lookup fails or when the manifest has no meta-data, since
     * ai.metaData is then null and the resulting NullPointerException is caught.
     */
    public static String getYoutubeApiKey() {
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString("com.google.android.maps.v2.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    public static Context getContext() {
        return _instance.getApplicationContext();
    }

    /**
     * Clears SharedPrefs data and the stored API token before opening the login screen, then
     * finishes the calling activity so it is no longer in the back stack behind login.
     */
    public static void logout(Activity activity) {
        SharedPrefs.clearAllData();
        App.clearAPIToken();
        LoginWebActivity.startActivity(activity);
        activity.finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
            // MultiDex.install runs here, before onCreate, so classes in secondary dex files can
            // load by the time any component is built.
            super.attachBaseContext(base);
            // Manifest receivers may be built before onCreate (their fields reach getContext()).
            _instance = this;
            MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned again after super.onCreate; it is the same object already stored in
        // attachBaseContext.
        _instance = this;

        Resources res = getResources();
        boolean useCrashlytics = res.getBoolean(R.bool.use_crashlytics);
        if (useCrashlytics) {
            Fabric.with(this, new Crashlytics());
        }

        // Every HttpsURLConnection created after this point gets its sockets from NoSSLv3Factory,
        // unless that connection is given its own factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());

        // Registered once per process, so lifecycle callbacks cover every activity started
        // afterwards.
        Lifecycle.get().bindDefaultInternalActivityLifecycle(this);
    }


    /**
     * Declared to return Object, so callers must cast the NetworkManager instance to use it.
     */
    public static Object getNetworkManager() {
        return NetworkManager.getInstance(getContext());
    }

    public static boolean isTablet() {
        return _instance.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * True only when the app_type string resource is exactly "runcoach"; the match is
     * case-sensitive.
     */
    public static boolean isRuncoach() {
        return getContext().getString(R.string.app_type).equals("runcoach");
    }

    public static boolean isRunnersWorld() {
        return _instance.getResources().getBoolean(R.bool.is_runnersworld);
    }

    public static boolean isSalesforce() {
        return _instance.getResources().getBoolean(R.bool.is_salesforce);
    }

    // Converting pixels to sp
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    public static float spToPixels(Context context, float sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }

    public static float pixelsToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 3 dp at
     * density 2.625 is 7.875, which becomes 8 rather than 7.
     */
    public static int dpToPixels(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Writes to the private "APP_PREFS" file; commit writes synchronously on the calling thread,
     * so the value is on disk when the method returns.
     */
    public static void setPref(String key, String value) {
        SharedPreferences prefs = getContext().getSharedPreferences("APP_PREFS", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns defValue when the key is absent from "APP_PREFS".
     */
    public static String getPref(String key, String defValue) {
        SharedPreferences prefs = getContext().getSharedPreferences("APP_PREFS", 0);
        return prefs.getString(key, defValue);
    }


    // Converting location data
    public static double intervalInSeconds(long t1, long t2) {
        long delta = Math.abs(t1 - t2);
        return (double)delta / 1000;
    }

    public static double intervalInSeconds(Location l1, Location l2) {
        return intervalInSeconds(l1.getTime(), l2.getTime());
    }

    /**
     * Creates an extras bundle when the location has none, then stores it back through setExtras
     * so the annotation is kept on the location.
     */
    public static void setLocationAnnotation(Location location, String annotation) {
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(LOCATION_ANNOTATION, annotation);
        location.setExtras(extras);
    }

    /**
     * Returns null when the location has no extras or no annotation was ever set.
     */
    public static String getLocationAnnotation(Location location) {
        String annotation = null;

        Bundle extras = location.getExtras();
        if (extras != null) {
            annotation = extras.getString(LOCATION_ANNOTATION);
        }
        return annotation;
    }


    /**
     * Returns null, not an empty list, for a null array; entries that are not JSON objects are
     * skipped, so the result can be shorter than the input.
     */
    public static ArrayList<Location> jsonToLocationArray(JSONArray jsonLocationArray) {
        ArrayList<Location> locations = null;
        if (jsonLocationArray == null) {
            return locations;
        }

        locations = new ArrayList<>();
        for (int i=0; i<jsonLocationArray.length(); i++) {
            JSONObject jsonLocation = jsonLocationArray.optJSONObject(i);
            if (jsonLocation != null) {
                Location location = new Location("Runcoach");
                // The stored timestamp is in milliseconds, as locationArrayToJson writes it.
                // Missing numeric keys come back from optDouble as NaN, and a missing timestamp
                // gives 0.
                location.setTime(jsonLocation.optLong(JSON_LOCATION_TIMESTAMP));
                location.setLatitude(jsonLocation.optDouble(JSON_LOCATION_LATITUDE));
                location.setLongitude(jsonLocation.optDouble(JSON_LOCATION_LONGITUDE));
                location.setAltitude(jsonLocation.optDouble(JSON_LOCATION_ALTITUDE));
                location.setAccuracy((float) jsonLocation.optDouble(JSON_LOCATION_ACCURACY));
                // optString returns an empty string when "type" is missing, so every parsed
                // location carries a non-null annotation.
                setLocationAnnotation(location, jsonLocation.optString(JSON_LOCATION_TYPE));

                locations.add(location);
            }
        }

        return locations;
    }

    /**
     * Timestamps are written relative to the first location: times 1,000,000 and 1,003,000 ms are
     * stored as 0 and 3000. An empty list gives an empty array.
     */
    public static JSONArray locationArrayToJson(ArrayList<Location> locationArray) {
        JSONArray jsonArray = new JSONArray();

        long startTime = 0;
        if (locationArray.size() > 0) {
            startTime = locationArray.get(0).getTime();
        }
        for (Location location : locationArray) {
            JSONObject jsonLocation = new JSONObject();
            try {
                jsonLocation.put(JSON_LOCATION_TIMESTAMP, location.getTime() - startTime);
                jsonLocation.put(JSON_LOCATION_LATITUDE, location.getLatitude());
                jsonLocation.put(JSON_LOCATION_LONGITUDE, location.getLongitude());
                jsonLocation.put(JSON_LOCATION_ALTITUDE, location.getAltitude());
                jsonLocation.put(JSON_LOCATION_ACCURACY, location.getAccuracy());
                // When the location has no annotation, getLocationAnnotation returns null, and
                // org.json's put with a null value removes the key, so that object has no "type"
                // entry.
                jsonLocation.put(JSON_LOCATION_TYPE, getLocationAnnotation(location));
            } catch (JSONException e) {
                Log.e(TAG, "Failed converting location info to JSON: " + e.getMessage());
            }
            jsonArray.put(jsonLocation);
        }

        return jsonArray;
    }

    /**
     * Returns null for a null array. Any type value other than "splitEvent", including a missing
     * one, makes an interval event, and only split events read totalDistance.
     */
    public static ArrayList<WorkoutEvent> jsonToWorkoutEventArray(JSONArray jsonEventArray) {
        ArrayList<WorkoutEvent> events = null;
        if (jsonEventArray == null) {
            return events;
        }

        events = new ArrayList<WorkoutEvent>();

        for (int i=0; i<jsonEventArray.length(); i++) {
            JSONObject jsonEvent = jsonEventArray.optJSONObject(i);
            if (jsonEvent != null) {
                WorkoutEvent event;
                String eventTypeString = jsonEvent.optString(JSON_EVENT_TYPE);
                if (eventTypeString.equals(JSON_SPLIT_EVENT)) {
                    event = new WorkoutEvent(WorkoutEvent.EventType.SplitEvent);
                    event.distance(jsonEvent.optDouble(JSON_SPLIT_DISTANCE));
                    event.time(jsonEvent.optDouble(JSON_SPLIT_TIME));
                    event.pace(jsonEvent.optDouble(JSON_SPLIT_PACE));
                    event.totalDistance(jsonEvent.optDouble(JSON_TOTAL_DISTANCE));
                } else {
                    event = new WorkoutEvent(WorkoutEvent.EventType.IntervalEvent);
                    event.distance(jsonEvent.optDouble(JSON_INTERVAL_DISTANCE));
                    event.time(jsonEvent.optDouble(JSON_INTERVAL_TIME));
                    event.pace(jsonEvent.optDouble(JSON_INTERVAL_PACE));
                }
                // optInt returns 0 when "units" is missing, so such events get the first Units
                // value; the index must match what workoutEventArrayToJson writes with ordinal().
                int unitsInt = jsonEvent.optInt(JSON_UNITS);
                event.units(MeasureUtils.Units.values[unitsInt]);
                events.add(event);
            }
        }

        return events;
    }

    /**
     * Mirror of jsonToWorkoutEventArray: splits are written with the split keys plus
     * totalDistance, and every other event type is written as an interval. An event whose put
     * fails is still appended, holding only the fields written before the failure.
     */
    public static JSONArray workoutEventArrayToJson(ArrayList<WorkoutEvent> eventArray) {
        JSONArray jsonArray = new JSONArray();
        for (WorkoutEvent event : eventArray) {
            JSONObject jsonEvent = new JSONObject();
            try {
                if (event.type() == WorkoutEvent.EventType.SplitEvent) {
                    jsonEvent.put(JSON_EVENT_TYPE, JSON_SPLIT_EVENT);
                    jsonEvent.put(JSON_SPLIT_DISTANCE, event.distance());
                    jsonEvent.put(JSON_SPLIT_TIME, event.time());
                    jsonEvent.put(JSON_SPLIT_PACE, event.pace());
                    jsonEvent.put(JSON_TOTAL_DISTANCE, event.totalDistance());
                } else {
                    jsonEvent.put(JSON_EVENT_TYPE, JSON_INTERVAL_EVENT);
                    jsonEvent.put(JSON_INTERVAL_DISTANCE, event.distance());
                    jsonEvent.put(JSON_INTERVAL_TIME, event.time());
                    jsonEvent.put(JSON_INTERVAL_PACE, event.pace());
                }
                jsonEvent.put(JSON_UNITS, event.units().ordinal());
            } catch (JSONException e) {
                Log.e(TAG, "Failed converting workout event to JSON: " + e.getMessage());
            }
            jsonArray.put(jsonEvent);
        }

        return jsonArray;
    }


    /**
     * Reads the asset line by line and joins the lines with no separators, so line breaks are not
     * kept; this does not matter for the JSON callers. Any failure, including a missing asset, is
     * logged and gives null.
     */
    public static String readTextFileFromAssets(String filename) {
        String text = null;

        try {
            InputStreamReader is = new InputStreamReader(getContext().getAssets().open(filename));
            BufferedReader br = new BufferedReader(is);
            Writer writer = new StringWriter();

            String str;
            while ((str = br.readLine()) != null) {
                writer.write(str);
            }
            br.close();
            text =  writer.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed reading text file from assets: " + e.getMessage());
        }

        return text;
    }

    /**
     * Gives null both when the asset cannot be read and when its text is not a single JSON object.
     */
    public static JSONObject loadJSONFromAsset(String filename) {

        JSONObject json = null;
        String jsonString = App.readTextFileFromAssets(filename);
        if (jsonString != null) {
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                Log.e(TAG, "Error reading asset file to json: " + e.getMessage());
            }
        }
        return json;
    }


    /**
     * The file name carries the local date and time down to the second, so two exports in the same
     * second write to the same file. mkdir's result is ignored, because the folder usually already
     * exists.
     */
    public static void exportGpsLog(Activity activity, JSONArray locationList) {
        // Write the file to a folder on external storage
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String datetime = sdf.format(new Date());
        String filename = "GpsLog_" + datetime + ".json";
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard.getAbsolutePath() + "/runcoach/");
        dir.mkdir();
        File filePath = new File(dir, filename);
        try {
            JSONObject json = new JSONObject();
            // The array is wrapped under the GpsLog key so importGpsLog can find it again.
            json.put(App.JSON_GPS_LOG, locationList);
            String jsonString = json.toString();
            FileOutputStream os = new FileOutputStream(filePath);
            try {
                os.write(jsonString.getBytes());
            } finally {
                os.close();
            }

            Log.d(TAG, "Exported gps log to file: " + filePath);
        } catch (Exception e) {
            Log.e(TAG, "Error writing gps log file: " + e.getMessage());
        }

        // Email the file
        Uri fileUri = Uri.fromFile(filePath);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{"gpslogs@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Runcoach workout: " + datetime);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        activity.startActivity(Intent.createChooser(emailIntent, "Send GPS log..."));
    }

    /**
     * Reads from the app's assets, not from external storage, so a log written by exportGpsLog
     * must be bundled as an asset before it can be imported. Gives null when the asset is missing,
     * has no GpsLog array, or cannot be parsed.
     */
    public static ArrayList<Location> importGpsLog(String gpsLogFilename) {
        ArrayList<Location> locationList = null;
        JSONObject json = App.loadJSONFromAsset(gpsLogFilename);
        if (json != null) {
            locationList = App.jsonToLocationArray(json.optJSONArray(App.JSON_GPS_LOG));
        }

        return locationList;
    }



    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, when a plain commit would throw; in that case the dialog may not come back after the
     * activity is recreated.
     */
    public static AlertDialogFragment displayAlertDialog(Activity activity, String message, String title, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(0, title, message,
                App.getContext().getString(R.string.ok_button), onDismissListener);
        activity.getFragmentManager().beginTransaction().add(alert, "alert_dialog_tag").commitAllowingStateLoss();

        return alert;
    }

    public static AlertDialogFragment displayAlertDialog(Activity activity, String message, String title) {
        return App.displayAlertDialog(activity, message, title, null);
    }

    /**
     * Takes "message" and "messageTitle" from the server response; a null or empty message falls
     * back to the default error text, and a null or empty title falls back to the app name.
     */
    public static AlertDialogFragment displayResponseError(Activity activity, JsonObject result, DialogInterface.OnDismissListener onDismissListener) {
        SafeJsonObject json = new SafeJsonObject(result);
        String message = json.getString("message");
        String title = json.getString("messageTitle");
        if (message == null || message.length() <= 0) {
            message = App.getContext().getString(R.string.default_error_message);
        }
        if (title == null || title.length() <= 0) {
            title = App.getContext().getString(R.string.app_name);
        }

        return App.displayAlertDialog(activity, message, title, onDismissListener);
    }

    public static AlertDialogFragment displayResponseError(Activity activity, JsonObject result) {
        return App.displayResponseError(activity, result, null);
    }

    /**
     * Passes the string to the String overload below, with no dismiss listener.
     */
    public static AlertDialogFragment displayResponseErrorString(Activity activity, String error) {
        return App.displayResponseError(activity, error, null);
    }

    /**
     * The title is always the app name here; only the message comes from the caller, with the
     * default error text used when it is null or empty.
     */
    public static AlertDialogFragment displayResponseError(Activity activity, String message, DialogInterface.OnDismissListener onDismissListener) {
        if (message == null || message.length() <= 0) {
            message = App.getContext().getString(R.string.default_error_message);
        }

        return App.displayAlertDialog(activity, message, App.getContext().getString(R.string.app_name), onDismissListener);
    }



    /**
     * Computed once, when the class is initialised, so it keeps that day's date even if the
     * process runs past midnight; today() works out a fresh value on each call.
     */
    private static final String TODAY_DATE = new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
    private static final String HARDCODE_DATE = "2015-07-06";
    private static final String DEBUG_DATE = TODAY_DATE;
    public static DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    public static String today() {
        return new DateTime().toString(dateTimeFormatter);
    }
    /**
     * Formatting and then parsing drops the time of day, so the result is the start of the current
     * day in the default time zone.
     */
    public static DateTime dateToday() {
        return DateTime.parse(today(), dateTimeFormatter);
    }


    /**
     * The first query reads column 0 of the given content URI and keeps only the text after its
     * last colon, so a value like "image:42" becomes "42". That id is then looked up in the
     * external MediaStore images table, and its DATA column is returned. Gives an empty string
     * when either lookup finds no row.
     */
    public static String getPathFromMediaUri(Uri contentUri) {
        String path = "";
        Cursor cursor = getContext().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String document_id = cursor.getString(0);
            document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
            // The first cursor is closed here because the variable is reused for the second query;
            // the check below closes whichever cursor is still open.
            cursor.close();

            cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return path;
    }

    /**
     * The soft keyboard is hidden using the window token of the focused view, so nothing happens
     * when no view in the activity has focus.
     */
    public static void closeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * The view must already be laid out, because createBitmap rejects a zero width or height. The
     * background is drawn first, or white when there is none, so transparent areas come out white.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            bgDrawable.draw(canvas);
        }   else{
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);

        return returnedBitmap;
    }

    public static byte[] getByteArrayFromView(View view) {
        Bitmap bmp = App.getBitmapFromView(view);
        return App.getByteArrayFromBitmap(bmp);
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output.
     */
    public static byte[] getByteArrayFromBitmap(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Gives false when the system service is unavailable or there is no active network; otherwise
     * it reports whether that network is connected.
     */
    public static boolean isNetworkAvailable() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                isConnected = activeNetworkInfo.isConnected();
            }
        }

        return isConnected;
    }


    /**
     * Each "start" or "resume" point opens a new line, and a "stop", "pause" or "end" point closes
     * it and adds it to the map. For start A, B, pause C, D, resume E, F, end G, two lines are
     * drawn, A-B-C and E-F-G, while D widens the camera bounds but is not drawn. Points before the
     * first start are not drawn, and a line still open when the list ends is never added to the
     * map.
     */
    public static void drawMapPath(GoogleMap map, ArrayList<Location> path, int viewWidth, int viewHeight) {
        if (map == null || path == null) {
            return;
        }
        Log.d(TAG, "drawMapPath()");

        PolylineOptions pathLine = null;
        LatLngBounds.Builder pathBounds = new LatLngBounds.Builder();
        for (Location location : path) {
            LatLng pt = new LatLng(location.getLatitude(), location.getLongitude());
            // Keep track of bounds for the map view
            pathBounds.include(pt);

            String locationType = getLocationAnnotation(location);
            if (locationType.equals("start") || locationType.equals("resume")) {
                // start a new path segment
                pathLine = new PolylineOptions();
                pathLine.width(MAP_PATH_LINE_WIDTH).color(MAP_PATH_LINE_COLOR).geodesic(true);
                pathLine.add(pt);
            } else if (pathLine != null) {
                if (locationType.equals("stop") || locationType.equals("pause") || locationType.equals("end")) {
                    // End of a segment
                    pathLine.add(pt);
                    map.addPolyline(pathLine);
                    pathLine = null;
                } else {
                    // Continue building path segment
                    pathLine.add(pt);
                }
            }
        }

        // Position whole path in view
        LatLngBounds bounds = null;
        try {
            // LatLngBounds.Builder.build throws IllegalStateException when no points were
            // included, which is why an empty path falls through to the fixed camera position.
            bounds = pathBounds.build();
            Log.d(TAG, "Map bounds: NE " + bounds.northeast + " SW " + bounds.southwest);
        } catch (Exception e) {
            Log.d(TAG, "No points to build bounds for map");
        }

        if (bounds != null) {
            // This overload takes the view size explicitly, so the camera can be set before the
            // map view has finished layout.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, viewWidth, viewHeight, MAP_PADDING));
        } else {
            // Fall back to a fixed default location when there are no points
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(49.9040,-97.1588)));
        }
    }



    public static void shareWithPhoto(Activity activity, String shareText, String mapFile, String imageFile) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(Uri.fromFile(new File(mapFile)));
        files.add(Uri.fromFile(new File(imageFile)));
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        activity.startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.share_intent_label)));
    }

    public static void share(Activity activity, String shareText, String imageFile) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        Uri screenshotUri = Uri.fromFile(new File(imageFile));
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        activity.startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.share_intent_label)));
    }

    public static void share(Activity activity, String shareText) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        activity.startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.share_intent_label)));
    }

    /**
     * The format string receives, in order, the verb, the distance (or distance and time when
     * totalSeconds is positive) and the app name with its first letter capitalised. The verb
     * defaults to "moved" and otherwise is the workout's own verb in lower case.
     */
    public static String formatShareMessageWithVerb(CompletedWorkout workout) {
        // Just show distance completed, and time if set
        int res = R.string.share_move_no_milestone_with_verb;
        String distance = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, workout.totalDistance(), false);
        String message = distance;
        if (workout.totalSeconds() > 0.0) {
            String time = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default, workout.totalSeconds(), false);
            message = App.getContext().getString(R.string.share_distance_and_time, distance, time);
        }
        String appType = App.getContext().getString(R.string.app_type);
        if (App.isRunnersWorld()) {
            appType = "My Run Plan";
        }
        appType = StringUtil.capitalizeFirstLetter(appType);
        String workoutVerb = "moved";
        if (!TextUtils.isEmpty(workout.getWorkoutVerb())) {
            workoutVerb = workout.getWorkoutVerb().toLowerCase();
        }

        return App.getContext().getString(res, workoutVerb, message, appType);
    }

    /**
     * The medal image name selects the template: the four known medals map to the four race
     * strings, any other medal image to the generic milestone string, and a missing or non-medal
     * record to the no-milestone string. Here the app name is passed without capitalisation.
     */
    public static String formatShareMessage(CompletedWorkout workout) {
        PersonalRecord pr = workout.personalRecord();
        int res = R.string.share_move_no_milestone;
        if (pr != null && pr.isMedal()) {
            if (pr.image.equals("blueMedal")) {
                res = R.string.share_move_race_4;
            } else if (pr.image.equals("bronzeMedal")) {
                res = R.string.share_move_race_3;
            } else if (pr.image.equals("silverMedal")) {
                res = R.string.share_move_race_2;
            } else if (pr.image.equals("goldMedal")) {
                res = R.string.share_move_race_1;
            } else {
                res = R.string.share_move_milestone;
            }
        }

        String distance = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, workout.totalDistance(), false);
        String message = distance;
        if (workout.totalSeconds() > 0.0) {
            String time = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default, workout.totalSeconds(), false);
            message = App.getContext().getString(R.string.share_distance_and_time, distance, time);
        }
        String appType = App.getContext().getString(R.string.app_type);

        return App.getContext().getString(res, message, appType);
    }

    /**
     * Below API 21 nothing happens. Clearing the translucent flag and asking the window to draw
     * system bar backgrounds is needed for setStatusBarColor to have any effect.
     */
    public static void setStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimaryDark));
        }
    }

    public static void crossfadeViews(final View viewIn, final View viewOut) {
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        int shortAnimationDuration = App.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // Clearing the listener matters when this view was faded out earlier: otherwise its old
        // end listener would set it to GONE when this fade-in finishes.
        if (viewIn != null) {
            viewIn.setAlpha(0f);
            viewIn.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation
            // listener set on the view.
            viewIn.animate()
                    .alpha(1f)
                    .setDuration(shortAnimationDuration)
                    .setListener(null);
        }

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        if (viewOut != null) {
            viewOut.animate()
                    .alpha(0f)
                    .setDuration(shortAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewOut.setVisibility(View.GONE);
                            // Alpha is set back to 1 once the view is GONE, so a later plain
                            // setVisibility(VISIBLE) shows it fully opaque.
                            viewOut.setAlpha(1f); // reset to ready state
                        }
                    });
        }
    }

    /**
     * All three conditions must hold: API 19 or later, plus both the step counter and the step
     * detector hardware features.
     */
    public static boolean isKitkatWithStepSensor() {
        // Require at least Android KitKat
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Check that the device supports the step counter and detector sensors
        PackageManager packageManager = getContext().getPackageManager();
        return currentApiVersion >= Build.VERSION_CODES.KITKAT
                && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
                && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
    }

    /**
     * Any url not starting with "http" (so https as well) is treated as relative and prefixed with
     * base, so "/workouts" becomes base + "/workouts"; absolute urls are returned unchanged.
     */
    public static String fullUrl(String url, String base) {
        if (!url.startsWith("http")) {
            url = base + url;
        }
        return url;
    }

    /**
     * Does nothing when offline. Only workouts in state NONE are picked up, so the marking pass
     * below keeps a second call from uploading the same rows again while these uploads are
     * running.
     */
    public static void uploadStoredWorkouts(Activity activity) {
        if (!App.isNetworkAvailable()) {
            return;
        }

        final CompletedWorkoutRepository completedWorkoutRepository = new CompletedWorkoutRepository();
        HashMap<Long, CompletedWorkout> uploadWorkouts = completedWorkoutRepository.getCompletedWorkoutsByUploadState(CompletedWorkoutRepository.UploadState.NONE);
        Log.d(TAG, "Found " + uploadWorkouts.size() + " stored workouts to upload");

        // Mark workouts as active so we know they are in progress
        for (HashMap.Entry<Long, CompletedWorkout> entry : uploadWorkouts.entrySet()) {
            // Every workout is marked ACTIVE before any upload starts, so none of them can be
            // selected twice even if an earlier upload finishes quickly.
            completedWorkoutRepository.setCompletedWorkoutUploadState(entry.getKey(), CompletedWorkoutRepository.UploadState.ACTIVE);
        }

        // Now start the uploads
        for (HashMap.Entry<Long, CompletedWorkout> entry : uploadWorkouts.entrySet()) {
            final Long rowId = entry.getKey();
            CompletedWorkout completedWorkout = entry.getValue();
            // UploadWorkout finds the local row of a workout made on the device by its id.
            completedWorkout.id(String.valueOf(rowId));

            UploadWorkout uploadWorkout = new UploadWorkout();
            // Each upload runs on the io scheduler and reports back on the main thread. The
            // success callback does nothing here, and a failure puts the row back to NONE so the
            // next call retries it.
            uploadWorkout
                    .execute(completedWorkout)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            completedWorkoutRepository.setCompletedWorkoutUploadState(rowId, CompletedWorkoutRepository.UploadState.NONE);
                        }
                    });

        }
    }

    /**
     * Clears the table first so only the new row remains. The delete runs before the transaction
     * is opened, and the insert is committed by markSuccessful followed by end.
     */
    public static void storeAPIToken(String token) {
        // First clear any existing values
        App.clearAPIToken();

        ContentValues values = new ContentValues();
        BriteDatabase db = SqlBriteSingleton.getInstance().getDb();
        BriteDatabase.Transaction transaction = db.newTransaction();
        values.clear();
        values.put("token", token);
        db.insert("api_auth", values, SQLiteDatabase.CONFLICT_REPLACE);
        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * Reads only the first row and gives an empty string when the table is empty; the cursor is
     * closed even if the query or read throws.
     */
    public static String getAPIToken() {
        String token = "";

        BriteDatabase db = SqlBriteSingleton.getInstance().getDb();
        Cursor cursor = null;
        try {
            cursor = db.query("SELECT token FROM api_auth LIMIT 1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                token = cursor.getString(cursor.getColumnIndex("token"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return token;
    }

    /**
     * A null where clause deletes every row in api_auth.
     */
    public static void clearAPIToken() {
        BriteDatabase db = SqlBriteSingleton.getInstance().getDb();
        db.delete("api_auth", null, null);
    }

    /**
     * From API 23 the colour comes through ContextCompat; older versions use Resources.getColor
     * without a theme.
     */
    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 23) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }
}
