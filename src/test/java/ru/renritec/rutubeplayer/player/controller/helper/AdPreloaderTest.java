/*
 * Tests AdPreloader against the recording ads host. It fills {{second}} in the ad URL through the
 * template function it is given, preloads the VAST, and calls its onFinished listener only after
 * callListenerWhenReady. That listener is called at most the given count of times, and the second
 * preloader shows that a count of 0 sets no limit. show() runs one cycle: clear state, set the
 * listener, preload, optionally ask for the result, and wait for a new request.
 */
package ru.renritec.rutubeplayer.player.controller.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;
import ru.renritec.rutubeapi.network.common.SCHEME;
import ru.renritec.rutubeapi.network.endpoint.RenritecEndpoint;
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor;
import ru.renritec.rutubeapi.network.request.options.RtAdType;
import ru.renritec.rutubeplayer.model.ads.RtAd;
import testing.TestSupport;

/** S11: a preloader fills its template, hands the VAST over only when asked, and no more often than the block's count. */
@RunWith(RobolectricTestRunner.class)
public class AdPreloaderTest {
    private static int requests() {
        // Splits with limit -1 so that trailing empty entries are kept. Only the change between
        // two calls is used, so the exact starting count doesn't matter.
        return TestSupport.hits("ads.stand-in.example", "/vast/inline/a3.xml").split("\n", -1).length;
    }

    private static void show(AdPreloader preloader, AtomicInteger calls, boolean ask) {
        int before = requests();
        // Clearing the state first lets the same preloader run another cycle.
        preloader.clearState();
        preloader.setOnFinished((ad, responses, stats) -> {
            calls.incrementAndGet();
            return Unit.INSTANCE;
        });
        preloader.preload();
        if (ask) preloader.callListenerWhenReady();
        // Waits until a new request has been recorded, then runFor(1000) gives the listener time
        // to fire if it is going to.
        TestSupport.waitUntil("vast", 20000, () -> requests() > before);
        TestSupport.runFor(1000);
    }

    @Test
    public void callsListenerOnlyWhenAskedAndUpToCount() {
        TestSupport.standIn("reset");
        RtNetworkExecutor executor = new RtNetworkExecutor(RuntimeEnvironment.getApplication(),
                new RenritecEndpoint("renritec.ru", "api/", SCHEME.https), false, null, null);
        RtAd ad = new RtAd("https://ads.stand-in.example/vast/inline/a3.xml?s={{second}}", RtAdType.MIDROLL, 0, 20f, 1, 30f,
                false, 5f, 10f, "midroll");
        AtomicInteger calls = new AtomicInteger();
        // The show limit is the ad's maxAdShowCount, which is 1 for a count of 1.
        AdPreloader once = new AdPreloader(ad, executor, ad.getMaxAdShowCount(), t -> t.replace("{{second}}", "20"));
        show(once, calls, false);
        // The VAST has loaded, but nothing asked for it, so the listener has not been called.
        assertEquals(0, calls.get());
        // Asking after the load has finished still delivers the stored result.
        once.callListenerWhenReady();
        TestSupport.waitUntil("listener", 20000, () -> calls.get() == 1);
        assertTrue(once.isFinished(0));
        // In a second cycle the request is still made, but the call count stays at 1 because the
        // single allowed show is already used.
        show(once, calls, true);
        assertEquals(1, calls.get());
        assertTrue(TestSupport.hits("ads.stand-in.example", "/vast/inline/a3.xml?s=20").length() > 0);
        // With a count of 0, two more cycles bring the total to 3 calls, and the preloader never
        // reports itself finished.
        AdPreloader unlimited = new AdPreloader(ad, executor, 0, t -> t.replace("{{second}}", "0"));
        show(unlimited, calls, true);
        show(unlimited, calls, true);
        TestSupport.waitUntil("listener", 20000, () -> calls.get() == 3);
        assertFalse(unlimited.isFinished(0));
    }
}
