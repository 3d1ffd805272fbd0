package com.melvato.movecoachlib;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.design.widget.TabLayout;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.melvato.movecoachlib.repository.StepCounterRepository;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps counted by the phone's step sensor and steps read from Google Fit,
 * each switched on through the sync-device page and uploaded from its alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StepsJobsTest {

    /**
     * Frank turns the step counter on; the hourly alarm starts the service, which reads the sensor
     * and posts the readings; the server counts the steps between them in his activity totals.
     * After a boot the alarm is set again.
     */
    @Test
    public void stepCounterAlarmReadsSensorAndServerCountsSteps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepSensor);

        double before = steppedMiles("frank@example.com", "frank123", -1);
        PPMainActivity main = Device.signIn("frank@example.com", "frank123");
        assertNull(alarmFor(StepCounterService.class));
        syncDevicePage(main, "stepCounter=1", "onSyncStepCounter").onSyncStepCounter();
        waitForAlarm(StepCounterService.class);

        // Two hourly runs, each taking one reading of the counter.
        for (float count : new float[]{1200, 5200}) {
            final StepCounterService service = fire(StepCounterService.class);
            assertEquals(1, shadowOf(sensors).getListeners().size());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepSensor)
                    .setValues(new float[]{count}).setTimestamp(System.nanoTime()).build());
            Device.waitFor("the readings posted", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !shadowOf(sensors).hasListener(service);
                }
            });
            assertEquals(0, StepCounterRepository.getInstance().getRecords().size());
        }
        // 4000 steps between the readings: 2 miles.
        assertEquals(before + 2.0, steppedMiles("frank@example.com", "frank123", before + 2.0), 0.05);

        // A boot: the alarms are gone, and the receiver sets the step counter's again.
        waitForAlarm(StepCounterService.class);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarmFor(StepCounterService.class).operation);
        assertNull(alarmFor(StepCounterService.class));
        Device.freshProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        waitForAlarm(StepCounterService.class);
    }

    /**
     * Grace turns Google Fit on; her Fit history holds two days of steps (her own days, 40 and 41
     * days back: the Fit stand-in's store is shared by all tests). The alarm starts the service,
     * which posts the daily totals; the server counts them in her activity totals. The Fit check
     * done at sign-in is stamped, so a later section change doesn't ask the server again.
     */
    @Test
    public void googleFitAlarmPostsDailyStepTotals() throws Exception {
        DateTime day = DateTime.now().withTimeAtStartOfDay().minusDays(40);
        insertSteps(day.plusHours(9), 3000);
        insertSteps(day.plusHours(18), 1000);
        insertSteps(day.minusDays(1).plusHours(12), 2000);

        double before = steppedMiles("grace@example.com", "grace123", -1);
        final PPMainActivity main = Device.signIn("grace@example.com", "grace123");
        Device.waitFor("the Fit check at sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getLastGoogleFitCheckTimestamp() > 0;
            }
        });
        PPWebViewActivity.WebViewFragment page = syncDevicePage(main, "googleFit=1", "onGoogleFitSyncEnabled");
        main.onClickMenuBarTrainingCalendar(main.findViewById(R.id.menubar_training_calendar));
        Device.settle(1500);
        assertNull(alarmFor(GoogleFitService.class));

        page.onGoogleFitSyncEnabled();
        waitForAlarm(GoogleFitService.class);
        final GoogleFitService service = fire(GoogleFitService.class);
        Device.waitFor("the Google Fit upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        // 6000 steps: 3 miles.
        assertEquals(before + 3.0, steppedMiles("grace@example.com", "grace123", before + 3.0), 0.05);
    }

    private static void insertSteps(DateTime start, int steps) {
        Fitness.HistoryApi.insertDataPoint(new DataPoint(DataType.TYPE_STEP_COUNT_DELTA, start.getMillis(),
                start.plusMinutes(30).getMillis(), TimeUnit.MILLISECONDS, steps));
    }

    /** Opens Settings > Sync Device, posts the page's form as the browser does, returns its JS bridge. */
    static PPWebViewActivity.WebViewFragment syncDevicePage(final PPMainActivity main, String form, String call) throws Exception {
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.waitFor("the settings page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.sync_device) != null && main.findViewById(R.id.sync_device).isShown();
            }
        });
        main.findViewById(R.id.sync_device).performClick();
        Intent intent = Device.nextStarted(main);
        String url = intent.getStringExtra("EXTRA_URL");
        PPWebViewActivity page = Robolectric.buildActivity(PPWebViewActivity.class, intent).setup().get();
        String answer = Device.http("POST", url.substring(Device.baseUrl().length()), form);
        assertEquals(true, answer.contains("app('" + call + "')"));
        return (PPWebViewActivity.WebViewFragment) page.getSupportFragmentManager().findFragmentByTag("FRAG_TAG");
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                return a;
            }
        }
        return null;
    }

    static void waitForAlarm(final Class<?> service) throws Exception {
        Device.waitFor("the alarm of " + service.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarmFor(service) != null;
            }
        });
    }

    /** Fires the service's alarm and runs the service it starts. */
    static <T extends android.app.Service> T fire(Class<T> service) throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(alarmFor(service));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(service.getName(), started.getComponent().getClassName());
        ServiceController<T> c = Robolectric.buildService(service, started).create().startCommand(0, 1);
        return c.get();
    }

    /**
     * Signs in and reads the "miles stepped" row of the user's profile (0 when there is none),
     * waiting until it shows the expected value when one is given (not negative).
     */
    static double steppedMiles(String email, String password, final double expected) throws Exception {
        final PPMainActivity main = Device.signIn(email, password);
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        final double[] read = new double[1];
        Device.waitFor("the profile's miles stepped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> shown = Device.shown(main.getWindow().getDecorView());
                read[0] = 0;
                for (String t : shown) {
                    if (t.endsWith(" stepped")) {
                        read[0] = Double.parseDouble(t.substring(0, t.indexOf(' ')).replace(",", ""));
                    }
                }
                boolean loaded = read[0] > 0 || shown.contains("Keep Moving");
                return loaded && (expected < 0 || Math.abs(read[0] - expected) < 0.05);
            }
        });
        return read[0];
    }
}
