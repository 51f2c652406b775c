/*
 * A JUnit rule: before() starts a StubServer on a fixed port and after() stops it, so each test
 * using the rule gets a newly started server.
 */
package com.quavitor.findtranslator;

import com.quavitor.findtranslator.server.StubServer;

import org.junit.rules.ExternalResource;

/** Runs stubs/server in-process on the port that the app's settings name, fresh for each test. */
public class BackEnd extends ExternalResource {
    /**
     * Must equal the port in the app's settings; Ui.review also dials it directly.
     */
    public static final int PORT = 8765;
    /**
     * Public so helpers such as Ui.lastPages can read the server's recorded store.
     */
    public StubServer server;

    @Override
    protected void before() throws Exception {
        server = StubServer.start(PORT);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
