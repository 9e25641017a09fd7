/*
 * Stand-in server hook for the test run: a JUnit 4 RunListener (loaded by surefire) that brings up
 * the stand-in server (see StandInServer) before the first test.
 */
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the stand-in server when the test run starts. */
public class StandInServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StandInServer.start();
    }
}
