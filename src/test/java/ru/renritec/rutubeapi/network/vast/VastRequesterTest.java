/*
 * Tests how VastRequester follows a VAST wrapper chain, using an in-process HTTP server on the
 * loopback address that serves wrapper or inline VAST depending on the request path. A helper
 * builds a requester, starts one load and blocks until the callback has stored its results, so the
 * three scenarios run one after another against the same server. The scenarios are a two-hop chain
 * that ends in an inline ad, a wrapper that points to itself, and a chain whose second hop answers
 * 404.
 */
package ru.renritec.rutubeapi.network.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.renritec.rutubeapi.network.common.SCHEME;
import ru.renritec.rutubeapi.network.endpoint.RenritecEndpoint;
import ru.renritec.rutubeapi.network.executor.RtNetworkExecutor;
import testing.TestSupport;

/** S11: the wrapper chain is followed hop by hop, stops at MAX_HOPS and at a failing hop. */
@RunWith(RobolectricTestRunner.class)
public class VastRequesterTest {
    /**
     * Returns a two-element array: index 0 holds the list of VastResponse hops and index 1 the
     * VastReqStats. The AtomicReference carries the callback's result out of whatever thread runs
     * it, and waitUntil polls it for up to 20 s, separately from the 5000 timeout passed to
     * loadAd.
     */
    private static Object[] load(String url) {
        VastRequester requester = new VastRequester(new RtNetworkExecutor(RuntimeEnvironment.getApplication(),
                new RenritecEndpoint("renritec.ru", "api/", SCHEME.https), false, null, "ua"));
        AtomicReference<Object[]> result = new AtomicReference<>();
        requester.loadAd(new VastRequest(url, "g"), (responses, stats) -> result.set(new Object[] {responses, stats}), 5000);
        TestSupport.waitUntil("vast", 20000, () -> result.get() != null);
        return result.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void followsWrappersWithinLimit() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so every wrapper URL points back at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            // Routing: /loop wraps to itself, /wrap wraps to /inline, and any other path wraps to
            // /gone. Only /inline returns an InLine body. For example, /broken gets a wrapper
            // pointing at /gone, and /gone answers 404, so the chain records one hop and then
            // fails.
            String path = ex.getRequestURI().getPath(), next = path.equals("/loop") ? "/loop" : path.equals("/wrap") ? "/inline" : "/gone";
            byte[] body = (path.equals("/inline") ? "<VAST version=\"3.0\"><Ad><InLine><AdTitle>a</AdTitle></InLine></Ad></VAST>"
                    : "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>" + base + next + "</VASTAdTagURI></Wrapper></Ad></VAST>")
                    .getBytes(StandardCharsets.UTF_8);
            // /gone still gets a wrapper body, but its 404 status is what makes that hop fail;
            // every other path answers 200 with the body length as its content length.
            ex.sendResponseHeaders(path.equals("/gone") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Object[] ok = load(base + "/wrap");
            // /wrap followed by /inline gives two responses, and the second one is the final
            // (inline) VAST.
            assertEquals(2, ((List<VastResponse>) ok[0]).size());
            assertTrue(((List<VastResponse>) ok[0]).get(1).getVast().isFinalVast());
            assertNull(((VastRequester.VastReqStats) ok[1]).getException());
            // /loop never reaches an inline ad, so loading stops after MAX_HOPS responses and the
            // stats carry an exception.
            Object[] loop = load(base + "/loop");
            assertEquals(VastRequester.MAX_HOPS, ((List<VastResponse>) loop[0]).size());
            assertNotNull(((VastRequester.VastReqStats) loop[1]).getException());
            // /broken keeps only its own response; the failing /gone hop adds nothing to the list
            // but sets the exception.
            Object[] broken = load(base + "/broken");
            assertEquals(1, ((List<VastResponse>) broken[0]).size());
            assertNotNull(((VastRequester.VastReqStats) broken[1]).getException());
        } finally {
            // stop(0) runs in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
