package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: runs the main looper (and Robolectric's clock) while the real background threads
 * (network, players) work, and talks to the stand-in server's test hooks.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Idles the main looper in 10 ms clock steps until the condition holds; fails after timeoutMs of real time. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for clockMs of Robolectric's clock, letting real time pass along. */
    public static void runFor(long clockMs) {
        for (long t = 0; t < clockMs; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The requests that reached the stand-in for the host, whose path starts with the prefix: JSON lines. */
    public static String hits(String host, String pathPrefix) {
        try {
            return call("GET", "hits?host=" + URLEncoder.encode(host, "UTF-8")
                    + "&path-prefix=" + URLEncoder.encode(pathPrefix, "UTF-8"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A stand-in test hook: reset, vote/close, radio/next, drop?path-prefix=... */
    public static void standIn(String action) {
        try {
            call("POST", action);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String call(String method, String hook) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://renritec.ru/__stand-in/" + hook).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
