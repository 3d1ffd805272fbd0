package com.melvato.movecoachlib;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.melvato.movecoachlib.repository.RequestsRepository;
import com.melvato.movecoachlib.repository.StepCounterRepository;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.NetworkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and its browser do for the app under Robolectric: the server replacement's address
 * (the port of api_base_url), the login page's form, and waiting for the app's background work.
 */
public final class Device {
    public static final int PORT = 8765;

    private Device() {
    }

    /** Makes the user paid on the server replacement, which FreshServer runs outside this test's sandbox. */
    public static void pay(String email) throws Exception {
        ClassLoader.getSystemClassLoader().loadClass(FreshServer.class.getName()).getMethod("pay", String.class).invoke(null, email);
    }

    /** Takes every milestone off the server replacement; see FreshServer.noMilestones. */
    public static void noMilestones() throws Exception {
        ClassLoader.getSystemClassLoader().loadClass(FreshServer.class.getName()).getMethod("noMilestones").invoke(null);
    }

    public static String baseUrl() {
        return "http://localhost:" + PORT + "/";
    }

    /** Sends a request to the server replacement as a browser would; returns the answer's text. */
    public static String http(String method, String path, String form) throws Exception {
        return api(method, path, null, "application/x-www-form-urlencoded", form);
    }

    /**
     * Sends a request to the server replacement, with the user's token as the app sends it when the
     * token isn't null; returns the answer's text.
     */
    public static String api(String method, String path, String token, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            answer.write(buf, 0, n);
        }
        return answer.toString("UTF-8");
    }

    /**
     * The browser's part of the login page: posts the e-mail and password to it and returns the
     * token the page hands to its JS bridge, or null when the page refuses the pair.
     */
    public static String loginPage(String email, String password) throws Exception {
        String page = http("POST", RuncoachAPI.LOGIN_URL.substring(baseUrl().length()),
                "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        Matcher m = Pattern.compile("App\\.loginFromWebview\\('([^']*)'\\)").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets queued background work and its main-thread results run for a while. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns its intent. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("an activity started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /**
     * Robolectric gives each test a new application, files and databases, but keeps the static
     * fields of one class loader: the app's process-wide singletons are made again, as a new
     * process would. The new application's bind to Google Play's billing service reaches the
     * billing stand-in (stubs/java), as Play's would on a phone.
     */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(RuncoachDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(SqlBriteSingleton.class, "ourInstance", new SqlBriteSingleton());
        ReflectionHelpers.setStaticField(RuncoachRestAdapter.class, "instance", ReflectionHelpers.callConstructor(RuncoachRestAdapter.class));
        ReflectionHelpers.setStaticField(RequestsRepository.class, "ourInstance", ReflectionHelpers.callConstructor(RequestsRepository.class));
        ReflectionHelpers.setStaticField(DataManager.class, "instance", ReflectionHelpers.callConstructor(DataManager.class));
        ReflectionHelpers.setStaticField(StepCounterRepository.class, "instance", ReflectionHelpers.callConstructor(StepCounterRepository.class));
        ReflectionHelpers.setStaticField(NetworkManager.class, "ourInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()),
                InAppBillingServiceStandIn.getInstance(app));
        // The last test's screens stay registered with the old one, and would hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Starts the app from its launcher as a person does: the login screen, the login page filled in,
     * and the main screen it then opens.
     */
    public static PPMainActivity signIn(String email, String password) throws Exception {
        return signInScreen(email, password).get();
    }

    /** As signIn, with the main screen's controller, for a test that pauses and resumes it. */
    public static ActivityController<PPMainActivity> signInScreen(String email, String password) throws Exception {
        freshProcess();
        if (!App.getAPIToken().isEmpty()) {
            // Someone is signed in on this device already: sign out first, as App.logout does.
            SharedPrefs.clearAllData();
            App.clearAPIToken();
        }
        ActivityController<LoginWebActivity> login = Robolectric.buildActivity(LoginWebActivity.class).setup();
        String token = loginPage(email, password);
        assertNotNull("the login page refused " + email, token);
        login.get().loginFromWebview(token);
        // Screens of a user signed out before may have started others since: passed over.
        Intent main;
        do {
            main = nextStarted(login.get());
        } while (main.getComponent() == null || !main.getComponent().getClassName().equals(PPMainActivity.class.getName()));
        login.pause().stop().destroy();
        return Robolectric.buildActivity(PPMainActivity.class, main).setup();
    }

    /** Texts of the views shown (visible up the tree), in layout order, whether scrolled into view or not. */
    public static List<String> shown(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
