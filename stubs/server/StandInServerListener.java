/*
 * Stand-in server hook for the test run: a JUnit 4 RunListener (loaded by surefire) that brings up
 * the stand-in server (see StandInServer) in a process of its own before the first test, the way a
 * real server runs beside the app (Robolectric's security provider, in the test JVM, can't host the
 * JDK's HTTPS server), and stops it after the last test.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/** Starts the stand-in server process when the test run starts, unless one already answers. */
public class StandInServerListener extends RunListener {
    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (up()) return;
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dstubs.keystore=" + System.getProperty("stubs.keystore"),
                "-cp", System.getProperty("java.class.path"), StandInServer.class.getName()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !up(); i++) {
            if (!server.isAlive()) throw new IllegalStateException("stand-in server exited");
            Thread.sleep(100);
        }
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) server.destroy();
    }

    private static boolean up() {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
