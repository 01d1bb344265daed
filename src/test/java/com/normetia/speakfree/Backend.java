/*
 * Keeps one BackendServer for the whole test JVM, plus a helper that pumps the main looper while a
 * test waits for answers that arrive asynchronously.
 */
package com.normetia.speakfree;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The back-end stand-in on 127.0.0.1 for the tests: started once, with base_url pointed at it
 * before the app first reads URL.
 */
public final class Backend {
    private static BackendServer server;
    private static int port;

    public static BackendServer start() throws IOException {
        if (server == null) {
            // port is 0 on the first start and the server's own port after that, which is what
            // lets a restart reuse it.
            server = new BackendServer(port);
            port = server.port();
            System.setProperty("base_url", "http://127.0.0.1:" + port);
        }
        return server;
    }

    /** Stops the stand-in; the next start() brings it back on the same port. */
    public static void stop() {
        server.stop();
        server = null;
    }

    /** Runs the main looper, where Volley answers, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Idles first so queued Volley deliveries run before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last try.
        assertTrue(condition.getAsBoolean());
    }
}
