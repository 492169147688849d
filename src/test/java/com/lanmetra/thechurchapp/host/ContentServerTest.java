/*
 * Starts the content server once per test class, through AppDriver, and stops it after the class's
 * last test.
 */
package com.lanmetra.thechurchapp.host;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.contentserver.ContentServer;

/**
 * Base of the test classes that run against the content server stand-in: it serves the sample church, and the app
 * is pointed at it, for the whole class. Each class starts its tests as a fresh process in its own @Before.
 */
public abstract class ContentServerTest {

    /**
     * Static because the class hooks are static; subclasses reach the running server through it.
     */
    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.stopServer(server);
    }
}
