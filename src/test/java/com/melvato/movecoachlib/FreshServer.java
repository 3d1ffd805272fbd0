package com.melvato.movecoachlib;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubserver.StubServer;

/**
 * Gives each test the server replacement as its data file starts it, so that no test sees what
 * another one changed. Surefire calls it (pom.xml) before each test, outside Robolectric's sandbox.
 */
public class FreshServer extends RunListener {
    private StubServer server;

    @Override
    public void testStarted(Description description) {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(Device.PORT);
    }
}
