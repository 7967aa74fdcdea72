package app;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.server.ReplacementServer;

/** Job tests that reach the services: the replacement server runs, at the app's setting, while the class's tests run. */
public abstract class WithReplacementServer {
    protected static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
