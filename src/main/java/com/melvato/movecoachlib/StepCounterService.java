/*
 * Runs a sticky background service that listens to the hardware step-counter sensor while holding
 * a partial wake lock. Each reading is stored as a record, and then every stored record is
 * uploaded. When the upload callback runs, whether it succeeds or fails, the service unregisters
 * the listener and releases the wake lock, so listening stops. Screen-off and user-present
 * broadcasts post a re-registration two seconds later on the main-looper handler, and that is how
 * sampling resumes. The sensorRegistered flag is shared by these paths so that registerSensor
 * never adds a second listener, and onDestroy undoes the receiver, pending posts, listener and
 * wake lock.
 */
package com.melvato.movecoachlib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.melvato.movecoachlib.model.StepCountRecord;
import com.melvato.movecoachlib.repository.PostStepCounterRecords;
import com.melvato.movecoachlib.repository.StepCounterRepository;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import org.joda.time.DateTime;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class StepCounterService extends Service implements SensorEventListener {
    private static final long MAX_WAIT_TIME = 15000L;
    private static final String TAG = StepCounterService.class.getSimpleName();

    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    /**
     * Records pile up here between uploads; they are removed only when an upload reports true.
     */
    private StepCounterRepository stepCounterRepository = StepCounterRepository.getInstance();
    private PostStepCounterRecords postStepCounterRecords = new PostStepCounterRecords();
    /**
     * Delayed re-registrations run on the main looper, and onDestroy removes every pending post
     * from this handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean sensorRegistered = false;
    /**
     * The wake lock is created in registerSensor and reused while it is still held; it is released
     * by the upload callbacks or by onDestroy.
     */
    PowerManager.WakeLock wl = null;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        // The receiver registered here is unregistered in onDestroy, so the two calls must stay
        // paired.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        registerSensor();

        // START_STICKY makes the system recreate a killed service and call onStartCommand again,
        // possibly with a null intent; the intent is not read, so the sensor is simply registered
        // again.
        return START_STICKY;
    }

    private void registerSensor() {
        Log.i(TAG, "Registering sensor");

        // If the sensor is already registered, only a log line is written, which avoids stacking
        // listeners.
        if(sensorRegistered) {
            Log.i(TAG, "Sensor was already registered"); //something messed up somewhere and we're already listening
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            //only register if we've got the SDK version we need (API 19) and the device supports it
            if (wl == null || wl.isHeld()==false) {
                // A new lock is acquired only when none is held, because wake locks are
                // reference-counted by default and every extra acquire would need its own release.
                PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
                wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "step_counter_wakelock");
                wl.acquire();
            }

            Log.i(TAG, "Wakelock acquired");

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            // The last argument is a maximum report latency of 1,000,000 microseconds (one
            // second), so readings may be batched and delivered up to a second late; this overload
            // needs API 19, which the guard above checks.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST, 1000 * 1000);
            sensorRegistered = true;
            Log.i(TAG, "Sensor registered");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        sensorRegistered = false;
        unregisterReceiver(mReceiver);
        // Passing null removes every pending delayed re-registration, so none can run against a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        // sensorManager stays null when the device lacked the feature or API level, hence the
        // check.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if(wl != null && wl.isHeld()) wl.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a step counter, values[0] is the cumulative step count since reboot, truncated to
        // long; event.timestamp is in nanoseconds, so 5,000,000,000 ns becomes 5000 ms after the
        // two divisions. Wall-clock time is stored alongside it.
        StepCountRecord stepCountRecord = new StepCountRecord((long) event.values[0],System.currentTimeMillis(), event.timestamp/1000/1000);
        Log.i(TAG, "----------------");
        Log.i(TAG, "Got sensor value");
        Log.i(TAG, "SystemCurrentTimeMillis: " + System.currentTimeMillis());
        Log.i(TAG, new DateTime(System.currentTimeMillis()).toString());
        Log.i(TAG, "event.timestamp: " + event.timestamp / 1000 / 1000);
        // The record is saved before uploading, so a failed upload leaves it in the repository,
        // and the next reading's upload sends it again.
        stepCounterRepository.saveStepCountRecord(stepCountRecord);
        postStepCounterRecords.execute(stepCounterRepository.getRecords())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<Boolean>() {
                                            @Override
                                            public void call(Boolean response) {
                                                Log.i(TAG, "got response from upload: " + response);

                                                // Records are deleted only on a true response; false
                                                // keeps them for the next upload.
                                                if (response) {
                                                    stepCounterRepository.deleteRecords();
                                                }

                                                //release wakelock
                                                sensorRegistered = false;
                                                sensorManager.unregisterListener(StepCounterService.this);
                                                Log.i(TAG, "Wakelock releasing..");
                                                if(wl.isHeld()) wl.release();
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                // The error path does the same teardown as success
                                                // but keeps the stored records.
                                                throwable.printStackTrace();

                                                //release wakelock
                                                sensorRegistered = false;
                                                sensorManager.unregisterListener(StepCounterService.this);
                                                Log.i(TAG, "Wakelock releasing..");
                                                if(wl.isHeld()) wl.release();
                                            }
                                        });
    }

    private Runnable stopServiceRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Log.i(TAG, "Got screen broadcast");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is dropped and the flag cleared before registerSensor, so
                        // that method takes the registering branch instead of the
                        // already-registered one. Each broadcast posts its own runnable 2000 ms
                        // later.
                        if (sensorManager != null) sensorManager.unregisterListener(StepCounterService.this);
                        sensorRegistered = false;
                        registerSensor();
                    }
                }, 2000);
            }
        }
    };
}
