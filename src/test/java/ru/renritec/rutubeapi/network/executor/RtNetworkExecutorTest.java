/*
 * Runs RtNetworkExecutor against two servers. The API requests for phone accounts, profile,
 * playlists, search, resources and branding go to the endpoint host. TestSupport records each hit
 * there as a JSON line, which lastHit and assertHit check for method, body and query. The
 * executor's own rules are exercised against a local socket server built by raw and serve. That
 * server counts hits per path in RAW_HITS, and its answers depend on the count: a dropped first
 * connection, a 503 first answer, or a delay taken from the path. It echoes the hit number as page
 * and the path as next, so a response shows which request and attempt produced it. Tests that read
 * recorded hits reset TestSupport first, and executeList callbacks land in Rec, which the test
 * thread polls.
 */
package ru.renritec.rutubeapi.network.executor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.renritec.rutubeapi.network.common.SCHEME;
import ru.renritec.rutubeapi.network.endpoint.RenritecEndpoint;
import ru.renritec.rutubeapi.network.request.base.BaseJsonResponse;
import ru.renritec.rutubeapi.network.request.feed.RtBrandingRequest;
import ru.renritec.rutubeapi.network.request.feed.RtBrandingResponse;
import ru.renritec.rutubeapi.network.request.phone.*;
import ru.renritec.rutubeapi.network.request.playlist.RtPlaylistChangeRequest;
import ru.renritec.rutubeapi.network.request.profile.accountupdate.*;
import ru.renritec.rutubeapi.network.request.resource.RtResourceRequest;
import ru.renritec.rutubeapi.network.request.resource.RtResourceResponse;
import ru.renritec.rutubeapi.network.request.search.RtSearchAutocompleteRequest;
import ru.renritec.rutubeapi.network.request.search.RtSearchAutocompleteResponse;
import ru.renritec.rutubeapi.network.vast.PixelRequest;
import testing.TestSupport;

/** R1-R4: the API requests run by RtNetworkExecutor against the stand-in; the executor's rules. */
@RunWith(RobolectricTestRunner.class)
public class RtNetworkExecutorTest {
    /**
     * Video id used in the playlist paths of r3 and in the refused request of
     * authorizationAndRetryRules.
     */
    private static final String VIDEO = "5a294ae1ed12c44c7053301fb5fa9ba0";
    /**
     * Hit count per raw path with the query stripped. The serve threads write it and the test
     * thread reads it, so it is concurrent. It is never cleared, so each raw path is used by one
     * test only and its count starts at 1.
     */
    private static final Map<String, AtomicInteger> RAW_HITS = new ConcurrentHashMap<>();
    /**
     * Started by the first raw call and kept for the rest of the run.
     */
    private static ServerSocket raw;

    /** R1: check number, SMS password, refused and accepted login, link, change password (forgot / logged in). */
    @Test
    public void r1PhoneAccountFlow() throws IOException {
        // Reset before the flow, because lastHit reads the newest recorded hit for a path and the
        // account answers below depend on the state the flow starts from.
        TestSupport.standIn("reset");
        RtNetworkExecutor ex = executor("stand-in-token");
        assertEquals("ok", ex.execute(new RtPhoneCheckPhoneNumberRequest("+79990001122")).getStatus());
        // Query parts are checked one by one, since their order is not asserted. The plus sign of
        // the number is sent as %2B, and the GET carries an empty body.
        assertHit("GET", "/api/accounts/check/phone/?", "", "phone=%2B79990001122", "format=json");
        // A too short number is answered with a phone error message rather than a status.
        assertEquals("Введите правильный номер телефона.",
                ex.execute(new RtPhoneCheckPhoneNumberRequest("12")).getPhoneErrorMessage());
        assertEquals("new", ex.execute(new RtPhoneCheckPhoneNumberRequest("79990003344")).getStatus());

        assertEquals(Boolean.TRUE, ex.execute(new RtPhoneSendSmsPasswordRequest("+79990003344")).getSuccess());
        assertHit("POST", "/api/accounts/sendpass/phone/", "phone=%2B79990003344");
        // A wrong password yields success false together with an error message, and a number that
        // is not registered gets a different message.
        RtPhoneLoginResponse refused = ex.execute(new RtPhoneLoginRequest("+79990003344", "wrong1"));
        assertEquals(Boolean.FALSE, refused.getSuccess());
        assertEquals("Неверный номер телефона или пароль.", refused.getPhoneErrorMessage());
        assertEquals("Номер телефона не зарегистрирован.",
                ex.execute(new RtPhoneLoginRequest("+79990009999", "secret")).getPhoneErrorMessage());
        assertEquals(Boolean.TRUE, ex.execute(new RtPhoneLoginRequest("+79990003344", "246810")).getSuccess());
        assertHit("POST", "/api/accounts/login/phone/", "phone=%2B79990003344&password=246810");

        assertEquals(Boolean.TRUE, ex.execute(new RtPhoneLinkRequest("+79990005566", "secret1")).getSuccess());
        assertHit("POST", "/api/accounts/link/phone/", "phone=%2B79990005566&password=secret1");
        // The password is changed twice: first through the forgot path to secret2, then while
        // logged in to secret3. The two logins at the end show that only the latest password is
        // accepted.
        assertEquals(Boolean.TRUE, ex.execute(new RtPhoneChangePasswordWhenForgotRequest("+79990005566", "secret2")).getSuccess());
        RtPhoneChangePasswordResponse changed = ex.execute(new RtPhoneChangePasswordWhenLoggedInRequest("+79990005566", "secret3"));
        assertEquals("Пароль изменён.", changed.getMessage());
        assertHit("POST", "/api/accounts/edit/password/phone/", "phone=%2B79990005566&password=secret3");
        assertEquals(Boolean.FALSE, ex.execute(new RtPhoneLoginRequest("+79990005566", "secret2")).getSuccess());
        assertEquals(Boolean.TRUE, ex.execute(new RtPhoneLoginRequest("+79990005566", "secret3")).getSuccess());
    }

    /** R2: account password (email / phone), visitor, avatar. */
    @Test
    public void r2ProfileUpdates() throws IOException {
        TestSupport.standIn("reset");
        RtNetworkExecutor ex = executor("stand-in-token");
        // The password holds a double quote, so the body assert below checks that it is escaped
        // inside the JSON. It also checks the fixed key order and invalidate_tokens false.
        assertEquals(Boolean.TRUE, ex.execute(new RtUpdateAccountPasswordRequest("new\"pass", "new\"pass", "zaltalia")).getSuccess());
        assertHit("PUT", "/api/accounts/edit/password/",
                "{\"new_pass\":\"new\\\"pass\",\"again_pass\":\"new\\\"pass\",\"current_pass\":\"zaltalia\",\"invalidate_tokens\":false}");
        RtUpdateAccountPasswordPhoneResponse phone = ex.execute(new RtUpdateAccountPasswordPhoneRequest("+79990001122", "newpass2", "zaltalia"));
        assertEquals("Пароль изменён.", phone.getMessage());
        assertHit("POST", "/api/accounts/edit/password/phone/",
                "{\"phone\":\"+79990001122\",\"current_pass\":\"zaltalia\",\"password\":\"newpass2\",\"invalidate_tokens\":false}");
        // The same current password is refused on this second phone change, so this assert depends
        // on the change made just before it.
        assertEquals("Неверный текущий пароль.",
                ex.execute(new RtUpdateAccountPasswordPhoneRequest("+79990001122", "newpass3", "zaltalia")).getMessage());

        // The string "true" is sent as the JSON boolean is_female, and the body puts birthdate
        // before is_female.
        assertEquals("Данные сохранены.", ex.execute(new RtUpdateVisitorRequest("Анна", "true", "1990-05-01")).getDetail());
        assertHit("PUT", "/api/accounts/visitor/", "{\"name\":\"Анна\",\"birthdate\":\"1990-05-01\",\"is_female\":true}");
        RtUpdateAvatarResponse avatar = ex.execute(new RtUpdateAvatarRequest(new byte[] {1, 2, 3}));
        assertTrue(avatar.getAvatar_url(), avatar.getAvatar_url().endsWith("/upload/avatar/1001-1.png"));
        // The multipart body is matched by substring, since only the part header of the avatar
        // field is asserted, not the whole body.
        String body = lastHit("/api/profile/avatar/").get("body").getAsString();
        assertTrue(body, body.contains("name=\"avatar\"; filename=\"image.jpg\""));
    }

    /** R3: a video added to and removed from a playlist. */
    @Test
    public void r3PlaylistAddRemove() throws IOException {
        TestSupport.standIn("reset");
        RtNetworkExecutor ex = executor("stand-in-token");
        // Adding is a POST and removing a DELETE on the same path, both with an empty body. In
        // between, the playlist read by its full URL lists the video first.
        assertTrue(ex.execute(new RtPlaylistChangeRequest("later", VIDEO, true)).isSuccess());
        assertHit("POST", "/api/playlist/later/video/" + VIDEO + "/", "");
        RtResourceResponse later = ex.execute(new RtResourceRequest("https://renritec.ru/api/playlist/later/", null));
        assertEquals(VIDEO, later.getResults().get(0).getId());
        assertTrue(ex.execute(new RtPlaylistChangeRequest("later", VIDEO, false)).isSuccess());
        assertHit("DELETE", "/api/playlist/later/video/" + VIDEO + "/", "");
        // Removing a video no longer in the playlist does not throw: the response reports
        // isSuccess false and HTTP 404.
        BaseJsonResponse again = ex.execute(new RtPlaylistChangeRequest("later", VIDEO, false));
        assertFalse(again.isSuccess());
        assertEquals(404, again.getHttpCode());
    }

    /** R4: search autocomplete, resource by full URL with its next page, branding. */
    @Test
    public void r4SearchResourceBranding() throws IOException {
        TestSupport.standIn("reset");
        // Runs with a null token, so these requests are shown to succeed without one.
        RtNetworkExecutor ex = executor(null);
        RtSearchAutocompleteResponse search = ex.execute(new RtSearchAutocompleteRequest("кулинар", null));
        assertEquals(2, search.getResults().size());
        assertEquals("кулинарный поединок", search.getResults().get(1).getValue());
        assertHit("GET", "/api/search/autocomplete/video/?query=%D0%BA%D1%83%D0%BB%D0%B8%D0%BD%D0%B0%D1%80", "");
        assertEquals("новости спорта", ex.execute(new RtSearchAutocompleteRequest("новости с", null)).getResults().get(0).getValue());

        RtResourceResponse first = ex.execute(new RtResourceRequest("https://renritec.ru/api/feeds/main/", null));
        assertEquals(3, first.getResults().size());
        assertEquals(Boolean.TRUE, first.getHas_next());
        // The resource URL reaches the server with picture_type=ios in its query. The next page,
        // requested through getNext, arrives with page=2 ahead of it and reports page 2.
        assertHit("GET", "/api/feeds/main/?picture_type=ios", "");
        assertEquals(Integer.valueOf(2), ex.execute(new RtResourceRequest(first.getNext(), null)).getPage());
        assertHit("GET", "/api/feeds/main/?page=2&picture_type=ios", "");

        RtBrandingResponse branding = ex.execute(new RtBrandingRequest(42));
        assertEquals(Long.valueOf(42), branding.getId());
        assertEquals(3, branding.getBanner().size());
        // As in r1, the query parts are asserted separately because their order is not fixed.
        assertHit("GET", "/api/promo/branding/best/?", "", "type=catalog", "showcase=42", "isClub=1", "format=json");
    }

    /** Executor: REQUIRED without a token is refused before any call; retry on a lost connection and on 503. */
    @Test
    public void authorizationAndRetryRules() throws IOException {
        TestSupport.standIn("reset");
        try {
            // A playlist change without a token must throw IOException. TestSupport then reports
            // no hit under /api/playlist/ at all, which shows the request was refused before it
            // was sent.
            executor(null).execute(new RtPlaylistChangeRequest("later", VIDEO, true));
            fail("sent without a token");
        } catch (IOException expected) {
            assertEquals("", TestSupport.hits("renritec.ru", "/api/playlist/"));
        }

        // The raw server drops the first connection to a /drop path. With RetryType.None the
        // request fails after one hit. With the default retry type, the second attempt (hit 2)
        // gets the 200 answer.
        RtSearchAutocompleteRequest once = new RtSearchAutocompleteRequest("a", raw("/drop/none"));
        once.setRetryType(RetryType.None);
        try {
            executor(null).execute(once);
            fail("no retry expected");
        } catch (IOException expected) {
            assertEquals(1, RAW_HITS.get("/drop/none").get());
        }
        RtSearchAutocompleteResponse retried = executor(null).execute(new RtSearchAutocompleteRequest("a", raw("/drop/retry")));
        assertEquals(200, retried.getHttpCode());
        assertEquals(2, RAW_HITS.get("/drop/retry").get());

        // A /busy path answers 503 on its first hit. With tryLaterAllowed false, that 503 is
        // returned as the response. By default the request is sent again, and the second hit
        // answers 200 with page 2.
        RtResourceRequest busy = new RtResourceRequest(raw("/busy/once"), null);
        busy.setTryLaterAllowed(false);
        assertEquals(503, executor(null).execute(busy).getHttpCode());
        RtResourceResponse later = executor(null).execute(new RtResourceRequest(raw("/busy/later"), null));
        assertEquals(Integer.valueOf(2), later.getPage());
    }

    /** Executor: executeList answers in request order, fails on timeout, stays silent for a cancelled group. */
    @Test
    public void executeListOrderTimeoutAndGroups() {
        RtNetworkExecutor ex = executor(null);
        Rec ordered = new Rec(), late = new Rec(), cancelled = new Rec(), other = new Rec();
        // The first request is the slower one (700 ms against none), yet the responses must come
        // back in request order. Since next echoes each path, it tells the two apart.
        ex.executeList(List.of(new RtResourceRequest(raw("/slow/700"), null), new RtResourceRequest(raw("/slow/0"), null)), ordered, 5000);
        // A 300 ms limit against a 3000 ms answer: the listener must get an error and no
        // responses.
        ex.executeList(List.of(new RtResourceRequest(raw("/slow/3000"), null)), late, 300);
        // g1 and g2 answer after about the same delay, 1500 and 1501 ms. The paths differ, so each
        // has its own RAW_HITS entry and the wait below matches g1 only.
        ex.executeList(List.of(new RtResourceRequest(raw("/slow/1500"), "g1")), cancelled, 5000);
        ex.executeList(List.of(new RtResourceRequest(raw("/slow/1501"), "g2")), other, 5000);
        // The group is cancelled only once the server has seen g1, so the cancel meets a request
        // in flight.
        TestSupport.waitUntil("g1 running", 5000, () -> RAW_HITS.containsKey("/slow/1500"));
        ex.cancelRequestGroup("g1");

        TestSupport.waitUntil("ordered", 5000, () -> ordered.responses != null);
        assertEquals("/slow/700", ((RtResourceResponse) ordered.responses.get(0)).getNext());
        assertEquals("/slow/0", ((RtResourceResponse) ordered.responses.get(1)).getNext());
        TestSupport.waitUntil("timeout", 5000, () -> late.error != null);
        assertNull(late.responses);
        TestSupport.waitUntil("g2", 5000, () -> other.responses != null);
        // After g2 has answered, 300 more ms let g1's own answer arrive. Neither callback of the
        // cancelled group may have fired by then.
        TestSupport.runFor(300);
        assertNull(cancelled.responses);
        assertNull(cancelled.error);
    }

    /** Executor: a PixelRequest returns at once and reaches the server in the background. */
    @Test
    public void pixelRequestIsFireAndForget() {
        long start = System.currentTimeMillis();
        // The raw path delays its answer by 1200 ms, so execute returning in under 1000 ms shows
        // it did not wait. The server hit is then awaited separately.
        executor(null).execute(new PixelRequest(raw("/slow/1200"), "GET", null));
        assertTrue(System.currentTimeMillis() - start < 1000);
        TestSupport.waitUntil("pixel", 5000, () -> RAW_HITS.containsKey("/slow/1200"));
    }

    /**
     * The token is read through a supplier. Null means the executor has no token, which
     * authorizationAndRetryRules relies on.
     */
    private static RtNetworkExecutor executor(String token) {
        return new RtNetworkExecutor(RuntimeEnvironment.getApplication(),
                new RenritecEndpoint("renritec.ru", "api/", SCHEME.https), false, () -> token, "test-agent");
    }

    private static JsonObject lastHit(String pathPrefix) {
        // Hits come back as one JSON object per line. Splitting an empty result gives one empty
        // line, which the assert below reports as no hit. The newest hit is the last line.
        String[] lines = TestSupport.hits("renritec.ru", pathPrefix).trim().split("\n");
        assertFalse("no hit " + pathPrefix, lines[0].isEmpty());
        return JsonParser.parseString(lines[lines.length - 1]).getAsJsonObject();
    }

    /**
     * Method and body must match exactly, while each query part only has to occur somewhere in the
     * recorded path.
     */
    private static void assertHit(String method, String pathPrefix, String body, String... queryParts) {
        JsonObject hit = lastHit(pathPrefix);
        assertEquals(method, hit.get("method").getAsString());
        assertEquals(body, hit.get("body").getAsString());
        for (String part : queryParts) assertTrue(hit.get("path").getAsString(), hit.get("path").getAsString().contains(part));
    }

    /** A local server: /drop/* closes its first connection, /busy/* answers 503 first, /slow/N waits N ms. */
    private static synchronized String raw(String path) {
        // Synchronized so that concurrent callers start one server only. Port 0 lets the system
        // pick a free port, which the returned URL carries.
        if (raw == null) {
            try {
                raw = new ServerSocket(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Accepts connections in a loop and serves each on its own thread, so a slow answer
            // does not hold back the others, as the executeList test needs. An accept error ends
            // the loop.
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket s = raw.accept();
                        new Thread(() -> serve(s)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // Daemon, so the accept loop does not keep the JVM alive after the tests.
            accept.setDaemon(true);
            accept.start();
        }
        return "http://localhost:" + raw.getLocalPort() + path;
    }

    private static void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
            // The request line, e.g. GET /slow/700?x HTTP/1.1, yields /slow/700: the second token
            // with the query removed.
            String path = in.readLine().split(" ")[1].replaceFirst("\\?.*", "");
            // Headers are skipped up to the blank line, and a request body is never read.
            for (String l = in.readLine(); l != null && !l.isEmpty(); ) l = in.readLine();
            // The count is taken before any delay, so a waiting test sees the path in RAW_HITS as
            // soon as the request has arrived.
            int n = RAW_HITS.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            // Returning closes the socket through try-with-resources, so the first /drop
            // connection ends with no answer.
            if (path.startsWith("/drop") && n == 1) return;
            // For /slow/700, the text after the six-character prefix gives a 700 ms delay.
            if (path.startsWith("/slow/")) Thread.sleep(Long.parseLong(path.substring(6)));
            // The page field is the hit number and next echoes the path, e.g. the second hit of
            // /busy/later gives {"page":2,"next":"/busy/later","results":[]}.
            String body = "{\"page\":" + n + ",\"next\":\"" + path + "\",\"results\":[]}";
            // Answers 503 only for the first hit of a /busy path and 200 otherwise. The connection
            // closes after each answer, and any failure is swallowed.
            s.getOutputStream().write(("HTTP/1.1 " + (path.startsWith("/busy") && n == 1 ? 503 : 200)
                    + " X\r\nContent-Type: application/json\r\nContent-Length: " + body.length()
                    + "\r\nConnection: close\r\n\r\n" + body).getBytes(UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * Collects the executeList callbacks. The fields are volatile because the callbacks may run on
     * a thread other than the polling test thread.
     */
    private static final class Rec implements RtRequestListListener {
        volatile List<BaseJsonResponse> responses;
        volatile Exception error;

        @Override
        public void onRequestsLoaded(List<? extends BaseJsonResponse> responses) {
            this.responses = new ArrayList<>(responses);
        }

        @Override
        public void onRequestsFailed(Exception error) {
            this.error = error;
        }
    }
}
