/*
 * Turns a stream of location fixes into workout distance, elapsed work time, speed and pace, from
 * live fused-location updates or from a recorded log replayed on a timer. Every fix goes through
 * doLocationChanged, which records it, runs locationUpdate to move a base position and an
 * intermediate position, and tells the listener about accuracy changes. init connects the client,
 * and the first live fix sets mInitialized, so start takes effect only after that fix or after
 * startPlayback. pause and resume add up work seconds. getTime speeds up the clock during
 * playback, so all the timing follows the replay rate.
 */
package com.melvato.movecoachlib.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.melvato.movecoachlib.App;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/*
Accuracy (meters)          Status
-----------------          -------
  <= 6                     Excellent
  <= 12                    Good
  <= 24                    Fair
  <= 48                    Poor
  > 48                     Terrible
  */

public class LocationMonitor {

    private static final boolean DEBUG_LOG_MESSAGES = false;
    private static final boolean DEBUG_LOG_LOCATIONS = false;
    private static String TAG = "LocationMonitor";
    /**
     * Listed from best to worst, following the table above; None marks a fix without accuracy, and
     * Disabled is sent only from init when the GPS provider is off.
     */
    public enum LocationAccuracy {Excellent,Good,Fair,Poor,Terrible,None,Disabled}

    /**
     * Starts null, so the first processed fix always causes an accuracy callback.
     */
    private LocationAccuracy mLocationAccuracy;
    private GoogleApiClient mGoogleApiClient = null;
    private Location mLastLocation = null;
    /**
     * Origin for confirmed distance: when a fix replaces it, the distance from the old base to
     * that fix is added to mActualMeters.
     */
    private Location mBasePosition = null;
    /**
     * Most recent usable fix; it gives the speed estimate and is the point getMeters projects
     * forward from.
     */
    private Location mIntermediatePosition = null;
    private double mActualMeters = 0.0;
    /**
     * Distance from the base to the latest fix that did not become the base; it counts only until
     * the base next moves.
     */
    private double mExtraProjectedMeters = 0.0;
    private double mEstimatedSpeed = 0.0;
    private double mSmoothedEstimatedSpeed = 0.0;
    /**
     * Seconds from finished work intervals; getSeconds adds the running interval, if any.
     */
    private double mPreviousWorkSeconds = 0.0;
    /**
     * Zero means no work interval is running.
     */
    private long mResumeTime = 0L;
    private long mPauseTime = 0L;
    private boolean mPaused = false;
    private boolean mStarted = false;
    private boolean mInitialized = false;
    private boolean mIsPlayback = false;
    private int mTimeRateMultiplier = 1;
    private long mPlaybackStartTime = 0L;

    /**
     * Holds every fix handed to doLocationChanged while started; nothing here clears it.
     */
    private ArrayList<Location> mLocationLog = new ArrayList<>();
    private ArrayList<Location> mPlaybackLog = null;
    private int mPlaybackLogIndex = 0;

    /**
     * Passed to the LocationRequest built in onConnected.
     */
    public static final int UPDATE_TIME_INTERVAL = 5 * 1000;  // 5 seconds, in units of milliseconds
    public static final int UPDATE_FASTEST_TIME_INTERVAL = 1 * 1000;  // 1 second, in units of milliseconds

    public interface LocationMonitorListener {
        void onLocationUpdate(Location location);
        void onLocationAccuracyUpdate(LocationAccuracy accuracy);
        void onLocationMonitorInit();
        void onPlaybackEnded();
    }

    private final LocationMonitorListener mListener;

    /**
     * Throws on a null listener; if Play Services is not available, mGoogleApiClient stays null
     * and no live updates are ever requested.
     */
    public LocationMonitor(LocationMonitorListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Null LocationMonitorListener passed to LocationMonitor");

        this.mListener = listener;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getContext());

        if ( resultCode != ConnectionResult.SUCCESS ) {
            // Google Play Services not installed or version is wrong.  Show error, advise to update.
            GooglePlayServicesUtil.showErrorNotification(resultCode,App.getContext());
        } else {
            // The client is only built here; init makes the connection.
            mGoogleApiClient = new GoogleApiClient.Builder(App.getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Log.d(TAG,"Connected to Google API Client");
                            // Asks for high-accuracy fixes about every 5 s, and no faster than
                            // every 1 s, sent to mGooglePlayLocationListener.
                            LocationRequest locRequest = new LocationRequest();
                            locRequest.setInterval(UPDATE_TIME_INTERVAL);
                            locRequest.setFastestInterval(UPDATE_FASTEST_TIME_INTERVAL);
                            locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locRequest, mGooglePlayLocationListener);
                        }
                        @Override
                        public void onConnectionSuspended(int cause) {
                            Log.e(TAG,"Disconnected from Google Play Location Services.");
                        }
                    })
                    .addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            Log.e(TAG,"Google Play Location Services connection failure: "+result.getErrorCode());
                        }
                    })
                    .build();
        }
    }

    /**
     * Does not set mInitialized itself, so repeated calls before the first fix arrives check GPS
     * again and connect only if the client is neither connected nor connecting.
     */
    public void init() {
        log("LocationMonitor init()");
        if (!this.mInitialized) {
            // Check if GPS is enabled, or report to listener
            LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Disabled is reported, but the connection is still attempted.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mListener.onLocationAccuracyUpdate(LocationAccuracy.Disabled);
            }
            if ((mGoogleApiClient!=null) && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    public void start() {
        log("LocationMonitor start()");
        // Ignored until the first live fix or startPlayback has set mInitialized.
        if (!this.mStarted && this.mInitialized) {
            // reset timing, speed and playback state when starting
            this.mPauseTime = 0L;
            this.mResumeTime = 0L;
            this.mEstimatedSpeed = 0.0;
            this.mSmoothedEstimatedSpeed = 0.0;
            this.mIsPlayback = false;
            this.mPlaybackStartTime = 0L;
            this.mPlaybackLog = null;
            this.mPlaybackLogIndex = 0;
            this.mTimeRateMultiplier = 1;
            // With no base, the next usable fix becomes the origin, and locationUpdate then zeroes
            // distance and work seconds.
            this.mBasePosition = null;
            this.mIntermediatePosition = null;
            this.mStarted = true;
        }
    }

    public void pause() {
        log("LocationMonitor pause()");
        if (!this.mPaused && this.mStarted ) {
            this.mPaused = true;
            // Closes the running interval; example: resumed 30 s ago with 60 s banked gives 90 s.
            if (this.mResumeTime > 0L) {
                this.mPreviousWorkSeconds += this.secondsSince(this.mResumeTime);
            }
            // A nonzero mPauseTime freezes the getMeters projection at the moment of pausing.
            this.mPauseTime = this.getTime();
            this.mResumeTime = 0L;

            this.mEstimatedSpeed = 0.0;
            this.mSmoothedEstimatedSpeed = 0.0;
        }
    }

    public void resume() {
        log("LocationMonitor resume()");
        if (this.mPaused && this.mStarted ) {
            this.mPaused = false;
            this.mPauseTime = 0L;
            // Starts a new work interval on the playback-aware clock.
            this.mResumeTime = this.getTime();
        }
    }

    public void stop() {
        log("LocationMonitor stop()");
        if (this.mStarted) {
            this.mStarted = false;
            // Clearing mInitialized means start does nothing again until init and a new first fix,
            // or startPlayback.
            this.mInitialized = false;
            if (this.mIsPlayback) {
                mPlaybackHandler.removeCallbacks(mPlaybackRunnable);
            }
            // Stop receiving Play Services location callbacks
            if (mGoogleApiClient!=null) { mGoogleApiClient.disconnect(); }

            this.mPaused = false;
            if (this.mResumeTime > 0L) {
                this.mPreviousWorkSeconds += this.secondsSince(this.mResumeTime);
            }
            this.mPauseTime = this.getTime();
            this.mResumeTime = 0L;
            this.mEstimatedSpeed = 0.0;
            this.mSmoothedEstimatedSpeed = 0.0;
        }
    }

    /**
     * Stops live updates but leaves the client connected, then marks the monitor started and
     * initialized directly; distance totals and the base position are not reset here.
     */
    public void startPlayback(ArrayList<Location> playbackLog, int rateMultiplier) {
        log("LocationMonitor startPlayback()");

        // Stop receiving Play Services location callbacks
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mGooglePlayLocationListener);
        }

        this.mPauseTime = 0L;
        this.mResumeTime = 0L;
        this.mEstimatedSpeed = 0.0;
        this.mSmoothedEstimatedSpeed = 0.0;
        this.mIsPlayback = true;
        this.mPlaybackLog = playbackLog;
        this.mPlaybackLogIndex = 0;
        this.mTimeRateMultiplier = rateMultiplier;
        // Fix times in the log are read as millisecond offsets from this moment.
        this.mPlaybackStartTime = System.currentTimeMillis();
        this.mStarted = true;
        this.mInitialized = true;
        // Runs the first pass at once; the runnable then posts itself again every 100 ms.
        this.mPlaybackHandler.postDelayed(mPlaybackRunnable, 0);
    }

    public void destroy() {
        log("LocationMonitor destroy()");
        mPlaybackHandler.removeCallbacks(mPlaybackRunnable);
        if (mGoogleApiClient!=null) { mGoogleApiClient.disconnect(); }
    }


    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that creates the
     * monitor.
     */
    private final Handler mPlaybackHandler = new Handler();
    private final Runnable mPlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlaybackLog == null) { return; }
            while (mPlaybackLogIndex < mPlaybackLog.size()) {
                Location location = mPlaybackLog.get(mPlaybackLogIndex);
                // Example: with multiplier 4 and a log offset of 20000 ms, getTime reaches this
                // value after 5000 real ms.
                long epochTime = location.getTime() + mPlaybackStartTime; // playback time of this location
                // Stops at the first fix that is not yet due, so a fix is replayed only once every
                // fix before it in the list has been replayed.
                if (getTime() < epochTime) break;

                // Handle pause/resume commands
                if (App.getLocationAnnotation(location).equalsIgnoreCase("pause")) { pause(); }
                if (App.getLocationAnnotation(location).equalsIgnoreCase("resume")) { resume(); }
                if (App.getLocationAnnotation(location).equalsIgnoreCase("start"))  { resume(); }
                if (App.getLocationAnnotation(location).equalsIgnoreCase("end"))    { pause(); }

                doLocationChanged(location);
                mPlaybackLogIndex++;
            }
            // The end is reported once and the runnable is not posted again.
            if (mPlaybackLogIndex >= mPlaybackLog.size()) {
                mListener.onPlaybackEnded();
            } else {
                mPlaybackHandler.postDelayed(this, 100);
            }
        }
    };



    /**
     * Seconds per kilometre from meters per second; example: 2.5 m/s gives 400. With a smoothed
     * speed of zero and not paused, the double division gives Infinity.
     */
    public double getPace() {
        return this.mPaused ? 0.0 : 1000.0 / this.mSmoothedEstimatedSpeed;
    }
    /**
     * Adds three parts: confirmed base-to-base distance, the pending distance to the last fix that
     * did not become the base, and an extrapolation from the intermediate fix to now (or to the
     * pause time) at mEstimatedSpeed; example: a fix 3 s old at 2 m/s adds 6 m.
     */
    public double getMeters() {
        double extra = 0.0;
        if ( mIntermediatePosition != null ) {
            // If there's a known intermediate location, project forward to current time using estimatedSpeed;
            long interTime = (mPauseTime > 0) ? mPauseTime : getTime();
            // Adding the playback start turns log offsets into clock times; in live mode start has
            // set it to zero, so the fix time is used as is.
            long intermediateEpoch = mIntermediatePosition.getTime() + mPlaybackStartTime;
            double delta_t = App.intervalInSeconds(interTime, intermediateEpoch);
            extra = delta_t * mEstimatedSpeed;
        }
        return mActualMeters + mExtraProjectedMeters + extra;
    }
    public double getActualMeters() {
        return this.mActualMeters;
    }
    public double getSeconds() {
        return (this.mResumeTime== 0L) ? this.mPreviousWorkSeconds : this.mPreviousWorkSeconds+this.secondsSince(this.mResumeTime);
    }


    /* The following code exists solely to make it so that the archive replay test function follows
       exactly the same code path as the real thing.  To avoid code duplication, the
       location callback just calls doLocationChanged, and that's what is replicated
       in the log replay test.
    */

    public void doLocationChanged(Location location) {
        // Fixes are ignored until started; mLastLocation is updated after locationUpdate, so that
        // call gets the previous fix as prev.
        if ( this.mStarted ) {
            mLocationLog.add(location);
            locationUpdate(location,mLastLocation);
            mLastLocation = location;
            // Accuracy is reported even for fixes that locationUpdate throws away.
            locationAccuracyUpdate(location);
        }
    }
    private void locationUpdate(Location latest, Location prev) {
        LocationAccuracy accuracyEnum = getLocationAccuracy(latest);
        // Fixes that are Terrible (over 48 m) or have no accuracy are dropped here, yet
        // doLocationChanged still makes them mLastLocation.
        if ( (accuracyEnum==LocationAccuracy.Terrible) || (accuracyEnum==LocationAccuracy.None) )  return ;
        // A first usable fix, or any fix while paused, resets both positions, so no distance is
        // counted across a pause; only the unpaused first-fix case zeroes the totals and starts
        // the work clock.
        if ( (mBasePosition==null) || mPaused )  {
            this.mBasePosition = latest;
            this.mIntermediatePosition = latest;
            if ( ! mPaused ) {
                log("Initial base position: " + latest.getLatitude() + "," + latest.getLongitude());
                this.mPaused = false;
                this.mPauseTime = 0L;
                this.mResumeTime = this.getTime();
                this.mPreviousWorkSeconds = 0.0;
                this.mActualMeters = 0.0;
                this.mExtraProjectedMeters = 0.0;
                this.mEstimatedSpeed = 0.0;
                this.mSmoothedEstimatedSpeed = 0.0;
                mListener.onLocationUpdate(latest);
            }
            return;
        }

        final double COEFFICIENT_OF_SPREAD = 0.2;

        double base_t = App.intervalInSeconds(latest, this.mBasePosition);     // seconds
        double base_d = latest.distanceTo(this.mBasePosition);  // meters

        // The base can move only when the new fix is at least as accurate as the previous one.
        if ( latest.getAccuracy() <= prev.getAccuracy() ) {
            double latest_t = App.intervalInSeconds(latest,prev);
            double latest_d_1 = latest.getSpeed() * latest_t;
            double latest_d_2 = latest.distanceTo(prev);
            // Compares the distance implied by the reported speed with the measured distance;
            // example: 2 m/s over 5 s gives 10 m, measured 10.5 m, error 0.05, which is under 0.1,
            // so the base moves. With a speed of zero the division gives Infinity or NaN, and
            // neither passes the comparisons.
            double latest_error = Math.abs(latest_d_2 - latest_d_1) / latest_d_1;
            // If the speed-based and position-based distances agree, take the newest reading as base position
            if ( (latest_error < (0.1 * 2)  && base_t > 2.0) || (latest_error < 0.1) ) {
                this.mBasePosition = latest;
            }
            // Second rule: the base is older than 6 s, or older than 3 s with a move larger than
            // the accuracy radius, and the implied speed is under 10 m/s.
            if ( (base_t > 6.0) || (base_t>3.0 && base_d>latest.getAccuracy()) ) {
                // maximum walking speed? 10 m/s = pace of 1 min 40 seconds (fine)
                if ( base_d/base_t < 10 ) this.mBasePosition = latest;
            }
        }else {
            log("location accuracy decreased");
        }


        double inter_t = App.intervalInSeconds(latest,this.mIntermediatePosition);
        double inter_d_2 = latest.distanceTo(this.mIntermediatePosition);
        // Uses the reported speed when positive, otherwise the measured speed; a zero interval
        // gives zero and avoids a division by zero.
        double inter_v_1 = (latest.getSpeed() > 0.0) ? latest.getSpeed() : ((inter_t == 0.0) ? 0.0 : inter_d_2/inter_t);
        double inter_v_2 = (inter_t == 0.0) ? 0.0 : inter_d_2/inter_t;
        // Takes the smaller estimate; example: 3.0 reported and 2.4 measured stores 2.4.
        double inter_v = Math.min(inter_v_1,inter_v_2);
        // Keeps NaN out of the getMeters projection.
        if ( Double.isNaN(inter_v) ) { inter_v = 0.0; }
        this.mEstimatedSpeed = inter_v ;
        this.mIntermediatePosition = latest;

        // Example: base 20 s old and 40 m away, resumed 5 s ago: only 10 m is counted.
        double stage_t = this.secondsSince(this.mResumeTime);
        if ( stage_t < base_t ) {
            log("prorated the distance");
            base_d *= ( stage_t / base_t );
            // in the event we started some time ago, and this is the first position since resuming,
            // prorate the distance to the time since resuming a stage (work out)
        }
        // Exponential smoothing with weight 0.2 on the mean of both estimates; example: previous
        // 2.0 and new mean 3.0 give 2.2.
        if ( this.mSmoothedEstimatedSpeed > 0.0 ) {
            this.mSmoothedEstimatedSpeed = (COEFFICIENT_OF_SPREAD*(inter_v_1+inter_v_2)/2.0) + ((1.0-COEFFICIENT_OF_SPREAD)*this.mSmoothedEstimatedSpeed);
        } else {
            this.mSmoothedEstimatedSpeed = (inter_v_1+inter_v_2)/2.0;
        }

        // An identity comparison, true only when one of the rules above moved the base to this
        // fix.
        if ( this.mBasePosition == latest ) {
            log("updated base position: " + latest.getLatitude() + "," + latest.getLongitude());
            this.mActualMeters += base_d;
            this.mExtraProjectedMeters = 0.0;
            mListener.onLocationUpdate(latest);
        } else {
            log("discarded position: " + latest.getLatitude()+","+latest.getLongitude());
            // Replaces, rather than adds to, the pending distance, since base_d is always measured
            // from the same base.
            this.mExtraProjectedMeters = base_d;
        }
    }

    private void locationAccuracyUpdate(Location location) {
        LocationAccuracy accuracyEnum = getLocationAccuracy(location);
        // Only changes are passed on, not every fix.
        if ( accuracyEnum != this.mLocationAccuracy ) {
            this.mLocationAccuracy = accuracyEnum;
            mListener.onLocationAccuracyUpdate(accuracyEnum);
        }
    }

    private LocationAccuracy getLocationAccuracy(Location location) {
        double acc = location.getAccuracy();
        LocationAccuracy accuracyEnum;
        // No accuracy gives None whatever getAccuracy returns; the other thresholds follow the
        // table above.
        if (! location.hasAccuracy() )   { accuracyEnum = LocationAccuracy.None; }
        else if ( acc <= 6 )  { accuracyEnum = LocationAccuracy.Excellent; }
        else if ( acc <= 12 ) { accuracyEnum = LocationAccuracy.Good;      }
        else if ( acc <= 24 ) { accuracyEnum = LocationAccuracy.Fair;      }
        else if ( acc <= 48 ) { accuracyEnum = LocationAccuracy.Poor;      }
        else                  { accuracyEnum = LocationAccuracy.Terrible;  }
        return accuracyEnum;
    }

    private final LocationListener mGooglePlayLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first live fix marks the monitor initialized and is counted only if the monitor
            // is already started.
            if (!mInitialized) {
                mInitialized = true;
                mListener.onLocationMonitorInit();
            }
            doLocationChanged(location);
        }
    };


    /**
     * Time counting
     */

    public double secondsSince(long longTime) {
        // Uses the scaled clock, so during playback the intervals grow at the replay rate.
        return App.intervalInSeconds(getTime(),longTime);
    }
    public long getTime() {
        if (mIsPlayback) {
            long interval = System.currentTimeMillis() - mPlaybackStartTime;
            // Example: multiplier 4 and 10 s of real time after playback start gives a time 40 s
            // after the start.
            return mPlaybackStartTime + (interval * mTimeRateMultiplier);
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Debug Logging
     */
    public ArrayList<Location> getLocationLog() {
        // Returns the internal list itself, which keeps growing as fixes are processed.
        return mLocationLog;
    }
    public boolean isPlayback() {
        return mIsPlayback;
    }

    private static void log(String message) {
    }
}
