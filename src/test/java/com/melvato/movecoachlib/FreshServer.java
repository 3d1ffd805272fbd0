package com.melvato.movecoachlib;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubserver.State;
import stubserver.StubServer;

/**
 * Gives each test the server replacement as its data file starts it, so that no test sees what
 * another one changed. Surefire calls it (pom.xml) around each test, outside Robolectric's sandbox.
 * Between tests the server is down for a moment: requests the last test's app still has in flight
 * fail then, rather than reach the next test's server with a token it doesn't know.
 */
public class FreshServer extends RunListener {
    private static StubServer server;

    @Override
    public void testStarted(Description description) {
        server = StubServer.start(Device.PORT);
    }

    /** Gives the user a paid yearly plan on this test's server (the seed has no paid user); see Device.pay. */
    public static void pay(String email) {
        synchronized (server.state) {
            for (State.User u : server.state.users) {
                if (u.email.equals(email)) {
                    u.subscription = new State.Subscription();
                    u.subscription.name = "Yearly plan";
                    u.subscription.expiresOn = server.state.today.plusYears(1).toString();
                }
            }
        }
    }

    /** Takes every milestone off this test's server, as at the start of an event. */
    public static void noMilestones() {
        synchronized (server.state) {
            server.state.milestones.clear();
        }
    }

    @Override
    public void testFinished(Description description) throws InterruptedException {
        server.stop();
        Thread.sleep(500);
    }
}
