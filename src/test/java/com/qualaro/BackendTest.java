/*
 * Starts a fresh MockWebServer from AppDriver before every JUnit test and, after it, shuts down
 * whichever server the protected field then holds, so subclasses may replace it.
 */
package com.qualaro;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;

/** A test of the app against its own backend stand-in: app state reset before, server shut down after. */
public abstract class BackendTest {

    protected MockWebServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppDriver.startBackend();
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }
}
